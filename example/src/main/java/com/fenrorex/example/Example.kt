// The library's example: recognizes a raw 16 kHz 16-bit little-endian mono PCM file through
// WSChannel ("ws") or WSSChannel ("wss"), sending it in 100 ms packets as a recorder would.
package com.fenrorex.example

import android.app.Application
import com.fenrorex.ami.Config
import com.fenrorex.ami.ICallback
import com.fenrorex.ami.WSChannel
import com.fenrorex.ami.WSSChannel
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.speech.RecognitionResult
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // onFinished releases this latch, so main waits for the channel's last report before exiting.
    val finished = CountDownLatch(1)
    val callback = object : ICallback {
        override fun onConnected() = println("onConnected")
        override fun onDisconnected() = println("onDisconnected")
        override fun onVolume(sessionId: Int, volume: Int) = println("onVolume $volume")
        override fun onInterimResults(sessionId: Int, languageId: Int, text: String) = println("onInterimResults $text")
        override fun onResult(result: RecognitionResult) = println("onResult ${result.text}")
        override fun onError(sessionId: Int, code: Int) = println("onError $code")
        override fun onFinished(sessionId: Int) {
            println("onFinished $sessionId")
            finished.countDown()
        }
    }
    // Session id 1 and language 1; recogMode 0 leaves stream recognition off.
    val config = Config(Application(), Language(1), 1, 0)
    val push: (ByteArray) -> Unit
    val stop: () -> Unit
    // args[0] picks the channel: "ws" gives WSChannel, and any other value gives WSSChannel.
    // args[1] is the PCM file. The two channels take the config and the audio through different
    // methods, and these function references hide that difference.
    if (args[0] == "ws") {
        val channel = WSChannel()
        channel.iCallback = callback
        channel.startRecognize(config)
        push = channel::putAudio
        stop = channel::stopRecognize
    } else {
        val channel = WSSChannel(config.context, config)
        channel.iCallback = callback
        channel.startRecognize()
        push = channel::pushAudio
        stop = channel::stopRecognize
    }
    val audio = File(args[1]).readBytes()
    // 3200 bytes is 1600 samples, which is 100 ms at 16 kHz; a 7000-byte file goes out as 3200,
    // 3200 and 600 bytes.
    for (offset in audio.indices step 3200) {
        push(audio.copyOfRange(offset, minOf(offset + 3200, audio.size)))
        Thread.sleep(100)
    }
    // exitProcess ends the JVM without waiting for any non-daemon threads still running.
    stop()
    finished.await()
    exitProcess(0)
}
