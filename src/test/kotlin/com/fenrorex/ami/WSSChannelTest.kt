/*
 * Drives WSSChannel, which takes its config at construction, against ScriptedServer under
 * Robolectric. The tests cover a start command sent before any audio, a stop queued behind pushed
 * audio, a refused upgrade, and a connection lost after stop. They also check that the channel
 * reconnects only when Network reports that the network is back. Expected reports carry session 7
 * and language 1 from config().
 */
package com.fenrorex.ami

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.fenrorex.universal.network.Network
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WSSChannelTest {
    private val server = ScriptedServer()
    private val recorder = Recorder()
    private val channel = WSSChannel(RuntimeEnvironment.getApplication(), config()).apply { iCallback = recorder }

    @After
    fun tearDown() {
        channel.stopRecognize()
        server.shutdown()
    }

    @Test
    fun recognizesAndEndsBehindQueuedAudio() {
        server.server.enqueue(server.upgrade())
        assertEquals(1, channel.languageId)
        channel.startRecognize()
        server.assertStartCommand()
        channel.pushAudio(pcm)
        channel.pushAudio(pcm)
        channel.stopRecognize()
        // "e" follows both frames, so a stop waits behind audio already pushed.
        assertEquals(listOf("p 3200 bytes", "p 3200 bytes", "e"), List(3) { server.next() })
        assertTrue(recorder.volumes.take() > 60)

        val socket = server.socket()
        socket.send("U {\"text\":\"one\"}")
        socket.send("A {\"text\":\"one two\"}")
        assertEquals(listOf("interim 7 1 one", "result 7 1 one two", "finished 7"), List(3) { recorder.next() })
        assertEquals("close 1000", server.next())
        // Unlike WSChannel, the close after a finished session reports no disconnected.
        assertEquals(emptyList<String>(), recorder.rest(300))

        // A session that the server ends with no result keeps its socket: the next session starts
        // again on it, and finishes when its connection fails.
        server.server.enqueue(server.upgrade())
        channel.startRecognize()
        server.assertStartCommand()
        channel.stopRecognize()
        assertEquals("e", server.next())
        channel.startRecognize()
        server.assertStartCommand()
        channel.stopRecognize()
        assertEquals("e", server.next())
        server.shutdown()
        assertEquals("finished 7", recorder.next())
    }

    @Test
    fun reportsARefusedConnectionAndTriesAgainWithTheNextAudio() {
        server.server.enqueue(MockResponse().setResponseCode(401))
        server.server.enqueue(server.upgrade())
        channel.startRecognize()
        // The refused upgrade's HTTP status, 401, becomes the error code.
        assertEquals("error 7 401", recorder.next())
        // There is no new startRecognize: the pushed audio alone opens the next connection and
        // resends the start command.
        channel.pushAudio(pcm)
        server.assertStartCommand()
        assertEquals("p 3200 bytes", server.next())
        server.socket().send("Rt")
        // "Rt" from the server is reported as error 5010.
        assertEquals("error 7 5010", recorder.next())
    }

    @Test
    fun deliversThePendingInterimTextAndFinishesOnceOnAFailureAfterStop() {
        server.server.enqueue(server.upgrade())
        channel.startRecognize()
        server.assertStartCommand()
        server.socket().send("U {\"text\":\"one\"}")
        assertEquals("interim 7 1 one", recorder.next())
        channel.stopRecognize()
        assertEquals("e", server.next())
        server.shutdown()
        // The interim text still pending at the failure is delivered as the result, and rest(500)
        // shows finished only once.
        assertEquals(listOf("result 7 1 one", "finished 7"), recorder.rest(500))
    }

    @Test
    fun connectsAgainOnlyWhenTheNetworkReturns() {
        server.server.enqueue(server.upgrade())
        // init lets setNetwork's broadcasts reach the callbacks registered with Network.
        Network.init(RuntimeEnvironment.getApplication())
        channel.startRecognize()
        server.assertStartCommand()
        setNetwork(false)
        server.shutdown()
        // A new ScriptedServer re-points ami.url, so any reconnect comes here.
        val next = ScriptedServer()
        next.server.enqueue(next.upgrade())
        Thread.sleep(200)
        channel.pushAudio(pcm)
        Thread.sleep(300)
        // Audio pushed while the network is down opens no connection.
        assertEquals(0, next.server.requestCount)

        setNetwork(true)
        next.assertStartCommand()
        // The frame pushed while offline is still sent, after the start command.
        assertEquals("p 3200 bytes", next.next())
        next.shutdown()
    }

    private fun setNetwork(connected: Boolean) {
        val application = RuntimeEnvironment.getApplication()
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
        application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Idling the main looper runs Network's receiver before setNetwork returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
