package com.weldetix.app.engine

/**
 * Synthesized mono 16-bit PCM of a clause or paragraph. Only cacheable items go into the RAM and
 * disk page caches; silence fallbacks and audio from a substitute voice are marked non-cacheable.
 */
data class CachedAudioItem(
    val pcm16: ShortArray,
    val sampleRate: Int,
    val cacheable: Boolean = true
) {
    /** The item as WAV bytes (44-byte header plus PCM), the form the page cache stores on disk. */
    val wavBytes: ByteArray
        get() = AudioProcessor.encodeWavBytes(pcm16, sampleRate)
}
