package com.weldetix.app.engine

/** Decoded mono audio as floats in -1..1 (24 kHz once it has been through the decoders). */
data class DecodedAudioClip(
    val samples: FloatArray,
    val sampleRate: Int
) {
    val durationSec: Float
        get() = samples.size.toFloat() / sampleRate.coerceAtLeast(1)
}
