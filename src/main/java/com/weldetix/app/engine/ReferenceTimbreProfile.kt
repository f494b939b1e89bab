package com.weldetix.app.engine

/**
 * Compact spectral profile of a reference recording.
 */
data class ReferenceTimbreProfile(
    val bandPowerNorm: FloatArray,
    val activeRms: Float,
    val voicedFrameCount: Int,
    /** Median F0 over voiced frames in the reference capture (Hz). */
    val medianF0Hz: Float = 135f
)
