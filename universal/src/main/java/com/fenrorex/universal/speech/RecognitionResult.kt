/*
 * The value passed to onResult; equality compares language by reference.
 */
package com.fenrorex.universal.speech

import com.fenrorex.universal.entity.language.Language

data class RecognitionResult(
        val language: Language,
        val text: String,
        val sessionId: Int,
        val isStream: Boolean,
        val isFinal: Boolean)
