package com.fenrorex.ami

import com.fenrorex.universal.speech.RecognitionResult

/**
 * What a channel reports; the library's caller implements it.
 */
interface ICallback {
    fun onConnected()
    fun onDisconnected()
    fun onVolume(sessionId: Int, volume: Int)
    fun onInterimResults(sessionId: Int, languageId: Int, text: String)
    fun onResult(result: RecognitionResult)
    fun onFinished(sessionId: Int)
    fun onError(sessionId: Int, code: Int)
}
