/*
 * Writes to Android's log under the tag ami. When Log.println throws, it falls back to stdout, or
 * to stderr for warnings and errors.
 */
package com.fenrorex.logger

import android.util.Log

object Logger {
    private const val TAG = "ami"

    fun i(msg: String) = log(Log.INFO, msg)

    fun w(msg: String) = log(Log.WARN, msg)

    fun e(msg: String) = log(Log.ERROR, msg)

    private fun log(priority: Int, msg: String) {
        try {
            Log.println(priority, TAG, msg)
        } catch (e: Throwable) {
            // On a plain JVM android.util.Log has no native side.
            (if (priority >= Log.WARN) System.err else System.out).println("$TAG: $msg")
        }
    }
}
