/*
 * Streams audio to a speech-recognition WebSocket server and passes its results to an ICallback.
 * Callers run startRecognize, then pushAudio for each chunk, then stopRecognize. Every command and
 * audio send runs on the shared recognition executor, so they go out in the order they were
 * submitted. Connection state sits in an AtomicInteger: connectWS moves it from DISCONNECTED to
 * CONNECTING, and the OkHttp listener callbacks move it to CONNECTED or back to DISCONNECTED.
 * Server text messages are dispatched by their first character, and the session is reported
 * finished at most once through the isFinished guard.
 */
package com.fenrorex.ami

import android.content.Context

import com.alibaba.fastjson.JSON
import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.network.Network
import com.fenrorex.universal.secure.Security
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Converter
import com.fenrorex.universal.utils.Utils

import java.io.IOException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

class WSSChannel(private val context: Context, private val config: Config) : WebSocketListener() {
    private var cache: ByteArray? = ByteArray(4097)
    private var mClient: WebSocket? = null
    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0
    /**
     * Only the compareAndSet in connectWS moves this out of DISCONNECTED, so only one socket is
     * opened at a time, even when the network listener thread and the executor call connectWS
     * together.
     */
    private val mState = AtomicInteger(STATE_DISCONNECTED)
    /**
     * startRecognize sets this at once, but stopRecognize clears it inside an executor task, so
     * audio queued before the stop is still sent.
     */
    var isRecognizing = false
        private set
    var iCallback: ICallback? = null
    /**
     * Set by whichever of the "A" handler or submitFinished reports the end first, which keeps
     * onFinished from firing twice; startRecognize resets it.
     */
    private var isFinished = false
    private val StatusFirstFrame = 0
    private val StatusContinueFrame = 1
    private val StatusLastFrame = 2
    /**
     * StatusContinueFrame after the start command, StatusLastFrame after "e"; startRecognize reads
     * it to decide whether an open socket needs a new start command.
     */
    private var mStatus = StatusFirstFrame
    private var isNetworkValid = true
    /**
     * Latest "U" text not yet confirmed by an "A" message; onFailure delivers it as a final result
     * so it is not lost.
     */
    private var interimText: String? = null

    /**
     * The registration is keyed by class name. When the network returns mid-recognition, the
     * reconnect runs on a fresh thread instead of the recognition executor, so it does not wait
     * behind queued audio.
     */
    private fun registerNetworkListener() {
        Network.register(this.javaClass.name, object : Network.ICallback {
            override fun onNetworkTransform(isValid: Boolean, netType: Int) {
                isNetworkValid = isValid
                if (isNetworkValid && isRecognizing) {
                    Thread { connectWS() }.start()
                }
            }
        })
    }

    private fun unregisterNetworkListener() {
        Network.unregister(this.javaClass.name)
    }

    /**
     * The flags are set on the caller's thread. Clearing the queue drops only tasks still waiting,
     * such as leftover audio; a task that is already running finishes.
     */
    fun startRecognize() {
        isRecognizing = true
        isFinished = false
        registerNetworkListener()
        getThread().queue.clear()
        // A socket still open after the last session's end command gets the start command here;
        // a new socket gets it in onOpen.
        getThread().execute {
            if (mState.get() == STATE_CONNECTED && mStatus == StatusLastFrame) startFrame(byteArrayOf(0x0))
            connectWS()
        }
    }

    /**
     * The flag is cleared after all previously queued audio has been sent, and then "e" follows.
     * The server's next "A" reply then ends the session.
     */
    fun stopRecognize() {
        if (isRecognizing) {
            unregisterNetworkListener()
            getThread().execute {
                isRecognizing = false
                endFrame()
            }
        }
    }

    /**
     * Each call queues one continuesFrame task; audio is dropped when not recognizing.
     */
    fun pushAudio(audio: ByteArray) {
        if (isRecognizing) {
            when (config.recogMode) {
                1 -> getThread().execute { continuesFrame(audio) }
                else -> getThread().execute { continuesFrame(audio) }
            }
        }
    }

    val languageId: Int
        get() {
            return config.language.id
        }

    /**
     * Sends the start text command carrying the decrypted authorization, then marks the session as
     * streaming.
     */
    private fun startFrame(audio: ByteArray) {
        val auth = key
        val startCmd = "s LSB16K -a-general authorization=" + auth
        mClient?.send(startCmd)
        mStatus = StatusContinueFrame
    }

    /**
     * Each frame is the byte 'p' followed by the raw audio, so a 3200-byte chunk goes out as 3201
     * bytes. isAllowSend can block this executor thread while it reconnects.
     */
    private fun continuesFrame(audio: ByteArray) {
        if (isAllowSend) {
            iCallback?.onVolume(config.sessionId, Utils.volumeMeasure(audio))
            val mergerBytes = ByteArray(1 + audio.size)
            mergerBytes[0] = 'p'.toByte()
            System.arraycopy(audio, 0, mergerBytes, 1, audio.size)
            mClient?.send(ByteString.of(mergerBytes, 0, mergerBytes.size))
        }
    }

    private fun endFrame() {
        mClient?.send("e")
        mStatus = StatusLastFrame

    }

    /**
     * It may call connectWS, which waits up to 3000 ms, and then waitSend for up to 1000 more. It
     * returns true only when the socket is connected and recognition is still active.
     */
    private val isAllowSend: Boolean
        get() {
            if (isRecognizing) {
                if (mState.get() != STATE_CONNECTED) {
                    Logger.i("send audio, check connection disconnection and restart recognition")
                    connectWS()
                }
                if (mState.get() != STATE_CONNECTED) {
                    Logger.i("wait send")
                    waitSend(1000)
                }
            } else {
                Logger.i("not recognizing, discard audio")
            }
            return mState.get() == STATE_CONNECTED && isRecognizing
        }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        Logger.i("onOpen : " + response.body()?.string())
        // The start command is sent before the state becomes CONNECTED. isAllowSend stays false
        // until then, so no audio frame can go out ahead of it. onOpen can run before connectWS has
        // stored this socket, so it is stored here too.
        mClient = webSocket
        startFrame(byteArrayOf(0x0))
        mState.set(STATE_CONNECTED)
    }

    /**
     * The HTTP code is reported only when a response exists. submitFinished then reports the end
     * only if stopRecognize already ran. Otherwise the next audio frame reconnects through
     * isAllowSend.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        mState.set(STATE_DISCONNECTED)
        try {
            if (response != null) {
                iCallback?.onError(config.sessionId, response.code())
            }
            Logger.w("on failure code： " + response?.code())
            if (interimText.isNullOrEmpty().not()) {
                val result = RecognitionResult(config.language, interimText
                        ?: "", sessionId, isStreamRecognize, true)
                iCallback?.onResult(result)
                interimText = null
            }
            submitFinished()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Empty messages are ignored. For "s", "p" and "e", a lone character means success and any
     * extra text is error detail.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        if (text.isNotEmpty()) {
            val length = text.length
            when (text.substring(0, 1)) {
                "s" -> {
                    if (length > 1) {
                        Logger.w("start recognize failure, ${text.substring(1)}")
                    } else {
                        Logger.i("begin speak")
                    }
                }

                "U" -> {
                    // getText returns null on any parse error, so a malformed message is skipped
                    // here.
                    val resultText = getText(text)
                    if (!resultText.isNullOrEmpty()) {
                        interimText = resultText
                        iCallback?.onInterimResults(sessionId,language.id, resultText)
                    }
                }

                "A" -> {
                    interimText = null
                    val resultText = getText(text)
                    if (resultText.isNullOrEmpty().not()) {
                        val result = RecognitionResult(language, resultText!!, sessionId, isStreamRecognize, true)
                        iCallback?.onResult(result)
                    }
                    // Once stopped, this "A" is treated as the last result. The socket is closed
                    // with the normal code 1000, and onClosed later finds isFinished already true.
                    if (isRecognizing.not()) {
                        isFinished = true
                        iCallback?.onFinished(sessionId)
                        try {
                            mClient?.close(1000, "stop recognize")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                "C" -> {
                    Logger.i("speak...")
                }

                "p" -> {
                    if (length > 1) {
                        Logger.w(text.substring(1))
                    } else {
                        Logger.i("enable audio transmission")
                    }
                }

                "E" -> {
                    Logger.i("speak mute")
                }

                "e" -> {
                    if (length > 1) {
                        Logger.w("stop speak audio failure, ${text.substring(1)}")
                    } else {
                        Logger.i("stop speak audio")
                    }
                }
                "R" -> {
                    // The second character picks the logged reason; error 5010 is reported in
                    // every case.
                    Logger.w(if (length > 1) {
                        when (text.substring(1, 2)) {
                            "o" -> "Recognition failed. The confidence of entire recognition result has fallen below the threshold value."
                            "x" -> "Recognition failed. Grammar file is not loaded properly."
                            "b" -> "Recognition failure of accept processing due to congested server."
                            "t" -> "Recognition failed. Recognition processing is interrupted due to timeout or any other trouble."
                            else -> "Recognition failed. unknown"
                        }
                    } else {
                        "Recognition failed."
                    })
                    iCallback?.onError(sessionId, 5010)
                }

                else -> Logger.i("onMessage : $text")
            }
        }
    }

    private fun converter(text: String): String {
        return if (config.language.id == 2) Converter.chineseToTraditional(context, text) else text
    }

    /**
     * A close during recognition leaves isRecognizing true, so submitFinished reports nothing and
     * the next audio frame reconnects.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        Logger.w("onClosed, code : $code, reason : $reason")
        mState.set(STATE_DISCONNECTED)
        submitFinished()
    }

    /**
     * Reports the end only after stopRecognize has run, and only once per session.
     */
    private fun submitFinished() {
        if (isRecognizing.not() && isFinished.not()) {
            isFinished = true
            iCallback?.onFinished(config.sessionId)
        }
    }

    /**
     * Polls every 10 ms, so 3000 ms allows up to 300 checks. It returns early once the state
     * leaves CONNECTING or recognition stops.
     */
    private fun waitConnected(timeMs: Long) {
        val interval = 10L
        var count = timeMs / interval
        while (mState.get() == STATE_CONNECTING && isRecognizing && count-- > 0) {
            sleep(interval)
        }
    }

    /**
     * Same polling as waitConnected, but it waits for CONNECTED: 1000 ms gives up to 100 checks.
     */
    private fun waitSend(timeMs: Long) {
        val interval = 10L
        var count = timeMs / interval
        while (mState.get() != STATE_CONNECTED && isRecognizing && count-- > 0) {
            sleep(interval)
        }
    }

    private fun sleep(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only the caller that wins the compareAndSet opens a socket; a concurrent caller just waits.
     * If building the request throws, the state goes back to DISCONNECTED so a later call can
     * retry.
     */
    internal fun connectWS() {
        if (isNetworkValid.not()) {
            return
        }
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            try {
                // The "ami.url" system property overrides the default endpoint.
                val wssUrl = System.getProperty("ami.url", "wss://acp-api.amivoice.com/v1")
                val okhttpObj = OkHttpClient.Builder().build()
                val requestObj = Request.Builder().url(wssUrl).build()
                mClient = okhttpObj.newWebSocket(requestObj, this)
            } catch (e: Exception) {
                e.printStackTrace()
                mState.set(STATE_DISCONNECTED)
            }

        }
        // Every caller blocks here, including ones that did not open the socket, until connected,
        // timed out or stopped.
        waitConnected(3000)
    }

    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recognitionThread
    }

    /**
     * Returns 0 when the chunk is queued, and 5004 when not recognizing.
     */
    private fun putStreamAudio(audio: ByteArray): Int {
        return if (isRecognizing) {
            getThread().execute { continuesFrame(audio) }
            0
        } else {
            5004
        }
    }

    /**
     * Splits audio into 3200-byte frames with a 10 ms pause after each. For example, 7000 bytes
     * gives two full chunks and a 600-byte remainder. tmpByte is reused for every chunk, which
     * works because continuesFrame copies it into a new array before sending.
     */
    private fun sendReserved(audio: ByteArray) {
        if (audio.isNotEmpty()) {
            val chunkSize = 3200
            val chunkCount = audio.size / chunkSize
            val remain = audio.size % chunkSize
            var index = 0
            if (chunkCount > 0) {

                val tmpByte = ByteArray(chunkSize)
                for (i in 0 until chunkCount) {
                    System.arraycopy(audio, index, tmpByte, 0, tmpByte.size)
                    index += tmpByte.size
                    continuesFrame(tmpByte)
                    sleep(10)
                }
            }
            if (remain > 0) {
                val remainByte = ByteArray(remain)
                System.arraycopy(audio, index, remainByte, 0, remainByte.size)
                continuesFrame(remainByte)
                sleep(10)
            }
        }
    }

    /**
     * Recognition mode 1 marks results as streaming.
     */
    private val isStreamRecognize: Boolean get() = config.recogMode == 1

    /**
     * Falls back to ConfigUtils' language for index 0 and throws NullPointerException if both are
     * null.
     */
    private val language: Language
        get() {
            return config.language ?: ConfigUtils.getLanguage(config.context,0) ?: throw NullPointerException()
        }

    /**
     * Drops the first two characters and reads the "text" field of the JSON object that follows.
     */
    private fun getText(message: String): String? {
        try {
            return JSON.parseObject(message.substring(2)).getString("text")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private val sessionId: Int get() = config.sessionId

    /**
     * Decrypted on every access with the key from KeyImpl; the result goes into the start command.
     */
    private val key: String
        get() {
            val key = KeyImpl.getPaddleKey()
            return Security.decryptAES("Fua3eM6I6nZ/WCcq7PECQIwc2fP6p/qBoK52uASDM6oIExqvbrfAR6NrthgXtz+zG2lscG1TNVxvEjWzJMigduWuB9tauenTQBgIFrFXaMuQLk6ng5l033cAkdKvnJdW", key)
        }
}
