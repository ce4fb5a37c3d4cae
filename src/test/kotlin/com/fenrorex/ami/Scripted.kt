package com.fenrorex.ami

import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment

/** A recognition server scripted by the test: it records what a channel sends and answers as told. */
class ScriptedServer {
    val server = MockWebServer()
    private val received = LinkedBlockingQueue<String>()
    private val sockets = LinkedBlockingQueue<WebSocket>()

    val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            received.add("${bytes.utf8()[0]} ${bytes.size() - 1} bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            received.add("close $code")
        }
    }

    init {
        System.setProperty("ami.url", server.url("/v1").toString().replace("http", "ws"))
    }

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(listener)

    /** The next thing the channel sent: a text, "p N bytes" for an audio frame, or "close CODE". */
    fun next(): String? = received.poll(10, TimeUnit.SECONDS)

    fun assertStartCommand() = assertEquals("s LSB16K -a-general authorization", next()!!.substringBefore("="))

    fun socket(): WebSocket = sockets.poll(10, TimeUnit.SECONDS)!!

    fun shutdown() = server.shutdown()
}

/** An ICallback that records each report but the volume, which it keeps apart. */
class Recorder : ICallback {
    private val events = LinkedBlockingQueue<String>()
    val volumes = LinkedBlockingQueue<Int>()

    override fun onConnected() = report("connected")
    override fun onDisconnected() = report("disconnected")
    override fun onVolume(sessionId: Int, volume: Int) = volumes.put(volume)
    override fun onInterimResults(sessionId: Int, languageId: Int, text: String) = report("interim $sessionId $languageId $text")
    override fun onResult(result: RecognitionResult) =
            report("result ${result.sessionId} ${result.language.id} ${result.text}")

    override fun onFinished(sessionId: Int) = report("finished $sessionId")
    override fun onError(sessionId: Int, code: Int) = report("error $sessionId $code")

    private fun report(event: String) = events.put(event)

    fun next(): String? = events.poll(10, TimeUnit.SECONDS)

    /** Whatever else arrives within the given time. */
    fun rest(ms: Long): List<String> {
        Thread.sleep(ms)
        return events.toList().also { events.clear() }
    }
}

fun config(languageId: Int = 1, recogMode: Int = 0) =
        Config(RuntimeEnvironment.getApplication(), Language(languageId), 7, recogMode)

/** 100 ms of a loud 16 kHz 16-bit little-endian tone. */
val pcm = ByteArray(3200) { if (it % 2 == 1) (if (it % 32 < 16) 0x40 else -0x40).toByte() else 0 }
