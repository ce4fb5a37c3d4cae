/*
 * Converts Simplified to Traditional Chinese through ICU's Simplified-Traditional transliterator,
 * fetched anew on each call.
 */
package com.fenrorex.universal.utils

import android.content.Context
import android.icu.text.Transliterator

object Converter {
    fun chineseToTraditional(context: Context, text: String): String =
            Transliterator.getInstance("Simplified-Traditional").transliterate(text)
}
