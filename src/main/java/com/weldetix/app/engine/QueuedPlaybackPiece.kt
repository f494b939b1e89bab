package com.weldetix.app.engine

/** A chunk of 16-bit PCM waiting for playback, tagged with the paragraph it belongs to. */
internal data class QueuedPlaybackPiece(
    val paragraphIndex: Int,
    val isFirstChunkOfParagraph: Boolean,
    val pcm16: ShortArray,
    val sampleRate: Int
)
