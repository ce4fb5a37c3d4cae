// Stand-in: the code hides its authorization key and no decoder is written here, so the text
// comes back as it is; the stand-in server takes any authorization.
package com.fenrorex.universal.secure

object Security {
    fun decryptAES(text: String, key: String): String = text
}
