package com.fenrorex.ami

import android.content.Context
import com.fenrorex.universal.entity.language.Language

/**
 * The settings of one recognition session; recogMode 1 selects stream recognition.
 */
class Config(val context: Context, val language: Language, val sessionId: Int, val recogMode: Int)
