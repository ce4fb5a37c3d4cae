/*
 * Streams recorded audio to a speech recognition server over a WebSocket and reports volume,
 * interim text, final results and errors through iCallback. Callers run startRecognize or
 * updateConfig, then putAudio repeatedly, then stopRecognize. Each of these hands its work to the
 * shared record executor, so connecting, the start command, audio packets and the stop command run
 * in queue order there. mState moves from disconnected to connecting to connected and back, with
 * onOpen and onClose driving it from the socket side. onMessage dispatches server text by its
 * first letter, and an "A" message after a stop ends the session and closes the socket.
 */
package com.fenrorex.ami

import com.alibaba.fastjson.JSON
import com.fenrorex.device.KeyImpl
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.language.Language
import com.fenrorex.universal.secure.Security
import com.fenrorex.universal.speech.RecognitionResult
import com.fenrorex.universal.thread.ExecutorManager
import com.fenrorex.universal.utils.ConfigUtils
import com.fenrorex.universal.utils.Utils
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.websocket.CloseReason
import javax.websocket.ContainerProvider
import javax.websocket.Endpoint
import javax.websocket.EndpointConfig
import javax.websocket.MessageHandler
import javax.websocket.Session

class WSChannel : Endpoint(), MessageHandler.Whole<String> {
    /**
     * Reused send buffer of one prefix byte plus audio; it grows when a packet exceeds 4096 bytes
     * and never shrinks.
     */
    private var cache = ByteArray(1024 * 4 + 1)
    private val grammarFileNames = "-a-AmiDnnMobile_General_shared"

    private var mClient: Session? = null
    private val STATE_DISCONNECTED = 2
    private val STATE_CONNECTING = 1
    private val STATE_CONNECTED = 0
    /**
     * Starts disconnected; the compareAndSet in synchConnectWS lets only one caller move it to
     * connecting at a time.
     */
    private val mState: AtomicInteger = AtomicInteger(STATE_DISCONNECTED)

    var isRecognizing = false
        private set

    private var config: Config? = null
    var iCallback: ICallback? = null
    private var isFinished: Boolean = false
    /**
     * Set when the stop task runs; it makes the next "A" message close the socket, and makes
     * connectWS re-arm the start command.
     */
    private var isRecvStopCommand = false

    private val sendStartCommand = AtomicBoolean(false)
    /**
     * The last queued stop task, kept so startRecognize can spare it when it purges the executor
     * queue.
     */
    private var pendingStop: Runnable? = null

    /**
     * Sends the start command with the authorization from getKey; it runs on the executor just
     * before the first audio packet of a session.
     */
    private fun startCommand() {
        try {
            val auth = getKey()
            val startCommand = "s LSB16K -a-general authorization=$auth"
            mClient?.basicRemote?.sendText(startCommand)
            Logger.i("start command")
        } catch (e: Exception) {
            e.printStackTrace()
            // The next audio packet tries the start command again.
            sendStartCommand.set(true)
        }
    }

    private fun stopCommand() {
        // When connected, sends "e" and leaves closing to the "A" branch of onMessage; in any
        // other state it closes the session directly.
        getThread().execute(Runnable {
            try {
                isRecvStopCommand = true
                if (mState.get() == STATE_CONNECTED) {
                    mClient?.basicRemote?.sendText("e")
                } else {
                    mClient?.close()
                }
                Logger.i("stop command")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.also { pendingStop = it })
    }

    private fun sendRequest(data: ByteArray, dataOffset: Int, dataByteCount: Int) {
        getThread().execute {
            try {
                if (isAllowedToSend()) {
                    if (sendStartCommand.compareAndSet(true, false)) {
                        startCommand()
                    }

                    Utils.volumeMeasure(data).let {
                        iCallback?.onVolume(getSessionId(), it)
                    }

                    // For example, a 6400-byte packet against the initial 4097-byte cache: 4097 <
                    // 6401, so a 6401-byte array replaces it.
                    if (cache.size < 1 + dataByteCount) {
                        cache = ByteArray(1 + dataByteCount)
                    }
                    // audio packets are prefixed with 'p'
                    cache[0] = 'p'.toByte()
                    System.arraycopy(data, dataOffset, cache, 1, dataByteCount)
                    // The length bound sends only this packet's bytes, even when the cache is
                    // larger from an earlier packet.
                    mClient?.basicRemote?.sendBinary(ByteBuffer.wrap(cache, 0, 1 + dataByteCount))
                } else {
                    Logger.w("Not allowed to send")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Forcing the disconnected state makes the next isAllowedToSend reconnect.
                mState.set(STATE_DISCONNECTED)
            }
        }
    }

    /**
     * Reconnects lazily while recognizing and can block up to 3 seconds in waitConnected; a
     * connected state whose session is no longer open is demoted first.
     */
    private fun isAllowedToSend(): Boolean {
        if (isRecognizing) {
            if (mState.get() == STATE_CONNECTED) {
                if (mClient?.isOpen != true) {
                    mState.compareAndSet(STATE_CONNECTED, STATE_DISCONNECTED)
                    synchConnectWS()
                }
            } else {
                synchConnectWS()
            }
        }
        return mState.get() == STATE_CONNECTED && isRecognizing
    }

    private fun synchConnectWS() {
        // connectToServer blocks until the handshake ends; onOpen, not this method, sets the
        // connected state.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            try {
                val url = System.getProperty("ami.url", "wss://acp-api.amivoice.com/v1")
                mClient = ContainerProvider.getWebSocketContainer().connectToServer(this, URI.create(url))
                mClient?.addMessageHandler(this)
            } catch (e: Exception) {
                e.printStackTrace()
                mState.set(STATE_DISCONNECTED)
            }
        }

        // Callers that lost the compareAndSet also wait here. The wait returns early once the
        // state leaves connecting or recognition stops.
        waitConnected(3000)
    }

    private fun connectWS() {
        getThread().execute {
            // A new session has sent no stop command and reported no finish yet. On a connection
            // still open after the last session's stop command, the next audio packet starts it.
            if (isRecvStopCommand && mState.get() == STATE_CONNECTED) sendStartCommand.set(true)
            isRecvStopCommand = false
            isFinished = false
            synchConnectWS()
        }
    }

    /**
     * Polls every 10 ms, so 3000 ms gives at most 300 checks.
     */
    private fun waitConnected(timeMS: Long) {
        val interval = 10L
        var count = timeMS / interval
        while (mState.get() == STATE_CONNECTING && isRecognizing && count-- > 0) {
            delay(interval)
        }
    }

    /**
     * With the same language id, this only starts when idle; with a new one, the stop task is
     * queued ahead of the new connect.
     */
    fun updateConfig(config: Config) {
        val id = config.language.id
        if (this.config?.language?.id == id) {
            if (!isRecognizing) {
                startRecognize(config)
            }
        } else {
            stopRecognize()
            startRecognize(config)
        }
    }

    fun startRecognize(config: Config) {
        this.config = config
        isRecognizing = true
        // Drops tasks still queued on the record executor before the new connect is queued behind
        // them, all but a stop command, which still ends the last session first.
        getThread().queue.removeIf { it !== pendingStop }
        connectWS()
    }

    fun stopRecognize() {
        if (isRecognizing) {
            isRecognizing = false
            stopCommand()
        }
    }

    fun putAudio(audio: ByteArray) {
        if (isRecognizing) {
            sendRequest(audio, 0, audio.size)
        }
    }

    /**
     * The flag makes the first audio packet on this connection send the start command.
     */
    override fun onOpen(session: Session?, endpointConfig: EndpointConfig?) {
        Logger.i("onOpen : $endpointConfig")
        iCallback?.onConnected()
        mState.set(STATE_CONNECTED)
        sendStartCommand.set(true)
    }

    override fun onMessage(message: String?) {
        // Empty messages are ignored, and the first character selects the handler.
        if (message.isNullOrEmpty()) return
        val length = message.length
        when (message.substring(0, 1)) {
            "s" -> {
                if (length > 1) {
                    Logger.w("start recognize failure, ${message.substring(1)}")
                } else {
                    Logger.i("begin speak")
                }
            }

            "e" -> {
                if (length > 1) {
                    Logger.w("stop speak audio failure, ${message.substring(1)}")
                } else {
                    Logger.i("stop speak audio")
                }

            }

            "p" -> {
                if (length > 1) {
                    Logger.w(message.substring(1))
                } else {
                    Logger.i("enable audio transmission")
                }
            }

            "R" -> {
                // The second character only picks the logged reason; every "R" message reports
                // error 5010.
                val reason = if (length > 1) {
                    when (message.substring(1, 2)) {
                        "b" -> "Recognition failure of accept processing due to congested server."
                        "t" -> "Recognition failed. Recognition processing is interrupted due to timeout or any other trouble."
                        "o" -> "Recognition failed. The confidence of entire recognition result has fallen below the threshold value."
                        "x" -> "Recognition failed. Grammar file is not loaded properly."
                        else -> { "Recognition failed. unknown" }
                    }
                } else {
                    "Recognition failed."
                }
                Logger.w(reason)
                iCallback?.onError(getSessionId(), 5010)
            }

            "C" -> Logger.i("speak...")
            "U" -> {
                val text = getText(message)
                if (!text.isNullOrEmpty()) {
                    iCallback?.onInterimResults(getSessionId(), getLanguage().id, text)
                }
            }
            "A" -> {
                val text = getText(message)
                if (!text.isNullOrEmpty()) {
                    val result = RecognitionResult(
                            getLanguage(),
                            text,
                            getSessionId(),
                            isStreamRecognize(),
                            true)
                    iCallback?.onResult(result)
                }
                // A result that arrives after stopRecognize ends the session; isFinished keeps
                // onClose from reporting onFinished a second time.
                if (!isRecognizing) {
                    isFinished = true
                    iCallback?.onFinished(getSessionId())
                }
                if (isRecvStopCommand) {
                    try {
                        mClient?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            "E" -> {
                Logger.i("speak mute")
            }
            else -> Logger.i("onMessage : $message")
        }
    }

    private fun getText(message: String): String? {
        try {
            // Skips the type letter and the character after it, then parses the rest as JSON;
            // returns null when parsing fails.
            return JSON.parseObject(message.substring(2)).getString("text")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onClose(session: Session?, closeReason: CloseReason?) {
        super.onClose(session, closeReason)
        Logger.w("onClose, code:  $closeReason")
        mState.set(STATE_DISCONNECTED)
        // In stream mode (recogMode 1), a close during recognition reconnects on this callback's
        // thread; otherwise the disconnect is reported, with error 1007 if recognition was still
        // running.
        if (isStreamRecognize()) {
            if (isRecognizing) {
                synchConnectWS()
            }
        } else {
            iCallback?.onDisconnected()
            if (isRecognizing) iCallback?.onError(getSessionId(), 1007)
        }

        // Reports onFinished only when the "A" branch has not already done so.
        if (!isRecognizing && !isFinished) {
            isFinished = true
            iCallback?.onFinished(getSessionId())
        }
    }

    override fun onError(session: Session?, thr: Throwable?) {
        super.onError(session, thr)
        Logger.e("onError : $thr")
        thr?.printStackTrace()
    }

    private fun delay(timeMs: Long) {
        try {
            Thread.sleep(timeMs)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getLanguage(): Language {
        // When config has no language, falls back to the entry at index 0 from ConfigUtils.
        return config?.language
                ?: ConfigUtils.getLanguage(config!!.context, 0)!!
    }

    private fun getSessionId(): Int {
        // 0 when no config has been set.
        return config?.sessionId ?: 0
    }

    private fun isStreamRecognize(): Boolean {
        return config?.recogMode == 1
    }

    /**
     * All connect, send and stop work shares this executor, and startRecognize edits its queue
     * directly.
     */
    private fun getThread(): ThreadPoolExecutor {
        return ExecutorManager.build().recordThread
    }

    private fun getKey(): String {
        // The authorization is the stored ciphertext decrypted with the device key.
        val paddleKey = KeyImpl.getPaddleKey()
        val encryptedKey = "Fua3eM6I6nZ/WCcq7PECQIwc2fP6p/qBoK52uASDM6oIExqvbrfAR6NrthgXtz+zG2lscG1TNVxvEjWzJMigduWuB9tauenTQBgIFrFXaMuQLk6ng5l033cAkdKvnJdW"
        return Security.decryptAES(encryptedKey, paddleKey)
    }
}
