/*
 * Drives WSChannel against a ScriptedServer under Robolectric. Each test checks, in order, what
 * reaches the socket (start command, "p" audio frames, "e", closes) and what Recorder receives.
 * Each test queues one upgrade response per connection it expects, and tearDown stops the channel
 * and shuts the server.
 */
package com.fenrorex.ami

import android.util.Log
import com.fenrorex.universal.thread.ExecutorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WSChannelTest {
    private val server = ScriptedServer()
    private val recorder = Recorder()
    private val channel = WSChannel().apply { iCallback = recorder }

    @After
    fun tearDown() {
        channel.stopRecognize()
        server.shutdown()
    }

    @Test
    fun recognizesAndFinishesAfterStop() {
        server.server.enqueue(server.upgrade())
        channel.startRecognize(config())
        channel.putAudio(pcm)
        channel.putAudio(pcm)
        // Both frames were queued before this, yet the start command must arrive first.
        assertStartCommandAndAudio()
        assertEquals("p 3200 bytes", server.next())
        assertEquals("connected", recorder.next())
        // pcm's samples are ±16384, so Utils.volumeMeasure gives 10·log10(16384²) ≈ 84.
        assertEquals(true, recorder.volumes.take() > 60)

        val socket = server.socket()
        socket.send("U {\"text\":\"one\"}")
        assertEquals("interim 7 1 one", recorder.next())

        channel.stopRecognize()
        // Stop only sends "e". The finished report comes after the server's final "A" result, and
        // then the channel closes with 1000.
        assertEquals("e", server.next())
        socket.send("A {\"text\":\"three\"}")
        assertEquals("result 7 1 three", recorder.next())
        assertEquals("finished 7", recorder.next())
        assertEquals("close 1000", server.next())
        // rest(300) also proves that nothing follows the disconnect, such as a second finished or
        // an error.
        assertEquals(listOf("disconnected"), recorder.rest(300))
    }

    @Test
    fun updateConfigStartsWhenIdleAndRestartsForAnotherLanguage() {
        repeat(2) { server.server.enqueue(server.upgrade()) }
        channel.updateConfig(config(1))
        channel.putAudio(pcm)
        assertStartCommandAndAudio()
        // The same language while running sends no new start command; the next frame goes straight
        // out.
        channel.updateConfig(config(1))
        channel.putAudio(pcm)
        assertEquals("p 3200 bytes", server.next())

        // a finished session, then another language on a new connection
        channel.stopRecognize()
        assertEquals("e", server.next())
        server.socket().send("A {\"text\":\"one\"}")
        assertEquals(listOf("connected", "result 7 1 one", "finished 7"), List(3) { recorder.next() })
        assertEquals("close 1000", server.next())
        assertEquals(listOf("disconnected"), recorder.rest(300))

        channel.updateConfig(config(2))
        channel.putAudio(pcm)
        assertStartCommandAndAudio()
        val socket = server.socket()
        socket.send("A {\"text\":\"two\"}")
        assertEquals(listOf("connected", "result 7 2 two"), recorder.rest(300))
        // With the record thread busy, the stop command queued by the restart still goes out, and
        // the next audio starts the new session on the same connection.
        ExecutorManager.build().recordThread.execute { Thread.sleep(200) }
        channel.updateConfig(config(3))
        channel.putAudio(pcm)
        assertEquals("e", server.next())
        assertStartCommandAndAudio()
        socket.send("A {\"text\":\"three\"}")
        // The language-2 session cut off by the restart reports no finished of its own.
        assertEquals(listOf("result 7 3 three"), recorder.rest(500))

        // a later session that the server closes after stop still finishes
        channel.stopRecognize()
        assertEquals("e", server.next())
        // A close after stop reports disconnected and then finished, not the error 1007 that a
        // close mid-recognition gives.
        socket.close(1000, null)
        assertEquals(listOf("disconnected", "finished 7"), List(2) { recorder.next() })
        // Two requests: language 1 had its own connection, and languages 2 and 3 shared one.
        assertEquals(2, server.server.requestCount)
    }

    @Test
    fun reportsFailuresAndACloseWhileRecognizing() {
        server.server.enqueue(server.upgrade())
        channel.startRecognize(config())
        channel.putAudio(pcm)
        assertStartCommandAndAudio()
        val socket = server.socket()
        // All four replies are logged as warnings, but the callback sees a single error. The
        // doubled spaces come from keeping the text after the command letter, e.g. " bad format"
        // from "s bad format".
        listOf("s bad format", "p not started", "e not started", "Rb").forEach { socket.send(it) }
        assertEquals(listOf("connected", "error 7 5010"), List(2) { recorder.next() })
        val warnings = ShadowLog.getLogsForTag("ami").filter { it.type == Log.WARN }.map { it.msg }
        assertEquals(listOf("start recognize failure,  bad format", " not started",
                "stop speak audio failure,  not started", "Recognition failure of accept processing due to congested server."),
                warnings)

        socket.close(1000, null)
        assertEquals(listOf("disconnected", "error 7 1007"), List(2) { recorder.next() })
    }

    @Test
    fun reconnectsOnACloseInStreamMode() {
        repeat(2) { server.server.enqueue(server.upgrade()) }
        channel.startRecognize(config(recogMode = 1))
        channel.putAudio(pcm)
        assertStartCommandAndAudio()
        server.socket().close(1000, null)
        assertEquals("close 1000", server.next())
        // The second socket opens before any new audio, so in stream mode the channel reconnects
        // on its own.
        server.socket()
        channel.putAudio(pcm)
        assertStartCommandAndAudio()
        // There is no disconnected or error here, unlike the 1007 close in non-stream mode.
        assertEquals(listOf("connected", "connected"), recorder.rest(300))
    }

    private fun assertStartCommandAndAudio() {
        server.assertStartCommand()
        assertEquals("p 3200 bytes", server.next())
    }
}
