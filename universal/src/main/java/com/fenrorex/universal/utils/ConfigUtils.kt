package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.entity.language.Language

object ConfigUtils {
    /**
     * The id of the language the app saved at this index in its settings, or null when none is.
     */
    fun getLanguage(context: Context, index: Int): Language? {
        val preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE)
        val key = "language_$index"
        return if (preferences.contains(key)) Language(preferences.getInt(key, 0)) else null
    }
}
