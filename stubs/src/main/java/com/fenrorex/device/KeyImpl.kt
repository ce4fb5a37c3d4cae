// Stand-in for the device's own key store: this machine is no such device, so it holds no key.
package com.fenrorex.device

object KeyImpl {
    fun getPaddleKey(): String = ""
}
