package com.fenrorex.universal.utils

import kotlin.math.log10

object Utils {
    /**
     * The loudness of 16-bit little-endian PCM in decibels, from 0 for silence to about 90.
     */
    fun volumeMeasure(pcm: ByteArray): Int {
        val samples = pcm.size / 2
        if (samples == 0) return 0
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val mean = sum / samples
        return if (mean < 1) 0 else (10 * log10(mean)).toInt()
    }
}
