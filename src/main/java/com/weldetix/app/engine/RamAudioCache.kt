package com.weldetix.app.engine

import android.util.LruCache

internal class RamAudioCache(maxBytes: Int) : LruCache<String, CachedAudioItem>(maxBytes) {
    // Entries are weighed by the byte size of their 16-bit PCM data
    override fun sizeOf(key: String, value: CachedAudioItem): Int {
        // Two bytes per sample, so 24000 samples weigh 48000 bytes.
        return value.pcm16.size * 2
    }
}
