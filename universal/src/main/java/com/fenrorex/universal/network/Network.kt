/*
 * Fans connectivity changes out to named callbacks: each CONNECTIVITY_ACTION broadcast reads the
 * active network and calls every registered callback.
 */
package com.fenrorex.universal.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Tells each registered callback when the active network comes or goes; init(context) feeds it
 * from Android's connectivity changes.
 */
object Network {
    interface ICallback {
        fun onNetworkTransform(isValid: Boolean, netType: Int)
    }

    /**
     * Keyed by name, so registering a name again replaces its callback; the concurrent map
     * tolerates changes while a broadcast iterates it.
     */
    private val callbacks = ConcurrentHashMap<String, ICallback>()

    /**
     * Nothing is delivered before init, and each call registers one more receiver.
     */
    fun init(context: Context) {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val info = manager.activeNetworkInfo
                // With no active network, isValid is false and netType is -1.
                val isValid = info?.isConnected == true
                val netType = info?.type ?: -1
                callbacks.values.forEach { it.onNetworkTransform(isValid, netType) }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun register(name: String, callback: ICallback) {
        callbacks[name] = callback
    }

    fun unregister(name: String) {
        callbacks.remove(name)
    }
}
