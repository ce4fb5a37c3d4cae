// Stand-in for the recognition server that the channels name: a small WebSocket server on
// 127.0.0.1 (path /v1, the port from its argument) that speaks the protocol as far as the channels
// use it and hands the recognition itself to CMU Sphinx4 (US English). The authorization in the
// start command is not checked.
package com.fenrorex.stubs

import com.alibaba.fastjson.JSON
import edu.cmu.sphinx.api.Configuration
import edu.cmu.sphinx.api.StreamSpeechRecognizer
import edu.cmu.sphinx.decoder.ResultListener
import edu.cmu.sphinx.result.Result
import edu.cmu.sphinx.util.props.PropertySheet
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Each start command with the LSB16K format attaches a fresh Session, whose own thread feeds a
 * piped stream into a new Sphinx recognizer; binary frames led by a 'p' byte are written into that
 * pipe, and an "e" command or a closed socket closes it, which ends decoding. Replies are "U"
 * (changed interim text) and "A" (each final text) with JSON bodies, then "Ro" if no text was
 * recognized and "e"; a failure sends "Rt" instead.
 */
class RecognitionServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    override fun onStart() = println("recognition server on ws://127.0.0.1:$port/v1")

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onMessage(conn: WebSocket, message: String) {
        val words = message.split(" ")
        when (words[0]) {
            // s <format> <grammar> authorization=<value>
            "s" -> if (words.getOrNull(1) == "LSB16K") {
                conn.setAttachment(Session(conn))
                conn.send("s")
            } else {
                conn.send("s unsupported audio format: ${words.getOrNull(1)}")
            }
            "e" -> conn.getAttachment<Session>()?.end() ?: conn.send("e recognition not started")
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        if (!message.hasRemaining() || message.get() != 'p'.code.toByte()) return
        val session = conn.getAttachment<Session>()
        if (session == null) conn.send("p recognition not started") else session.write(message)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        conn.getAttachment<Session>()?.end()
    }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    /** One start command's audio, decoded on its own thread as it arrives. */
    private class Session(private val conn: WebSocket) {
        private val audio = PipedOutputStream()
        private val input = PipedInputStream(audio, 1 shl 22)

        init {
            thread { recognize() }
        }

        fun write(data: ByteBuffer) {
            val bytes = ByteArray(data.remaining())
            data.get(bytes)
            try {
                audio.write(bytes)
            } catch (e: Exception) {
                conn.send("p ${e.message}")
            }
        }

        fun end() = audio.close()

        private fun recognize() {
            try {
                // A recognizer that has once decoded a stream with no speech fails on every later
                // stream, so each session loads its own.
                val recognizer = Recognizer()
                var interim = ""
                recognizer.onInterim { text ->
                    if (text.isNotEmpty() && text != interim) send("U", text)
                    interim = text
                }
                recognizer.startRecognition(input)
                var recognized = false
                while (true) {
                    val text = recognizer.result?.hypothesis ?: break
                    if (text.isNotEmpty()) {
                        recognized = true
                        send("A", text)
                    }
                }
                recognizer.stopRecognition()
                if (!recognized) conn.send("Ro")
                conn.send("e")
            } catch (e: Exception) {
                if (conn.isOpen) conn.send("Rt")
            }
        }

        private fun send(event: String, text: String) = conn.send("$event ${JSON.toJSONString(mapOf("text" to text))}")
    }

    private class Recognizer : StreamSpeechRecognizer(Configuration().apply {
        acousticModelPath = "resource:/edu/cmu/sphinx/models/en-us/en-us"
        dictionaryPath = "resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict"
        languageModelPath = "resource:/edu/cmu/sphinx/models/en-us/en-us.lm.bin"
    }) {
        fun onInterim(listener: (String) -> Unit) = recognizer.addResultListener(object : ResultListener {
            override fun newResult(result: Result) {
                if (!result.isFinal) listener(result.bestResultNoFiller)
            }

            override fun newProperties(ps: PropertySheet) {}
        })
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("decoder[featureBlockSize]", "10")
            System.setProperty("decoder[fireNonFinalResults]", "true")
            System.setProperty("logLevel", "SEVERE")
            RecognitionServer(args[0].toInt()).run()
        }
    }
}
