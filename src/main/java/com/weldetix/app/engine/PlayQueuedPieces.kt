/*
 * Consumes queued PCM16 pieces in order and streams them to an AudioTrack held on the manager,
 * reporting each paragraph's first piece through the callback. A track is built lazily and rebuilt
 * whenever a piece's sample rate differs, after the old one has been drained. The manager's
 * preview-playing flag is checked before each piece, during writes and around drains, so clearing
 * it stops playback promptly. Once the queue closes, the remaining audio is drained.
 */
package com.weldetix.app.engine

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.channels.Channel

/**
 * 播放队列中的音频块，采样率变化时重建 AudioTrack，结束后等待剩余音频播完
 */
internal suspend fun playQueuedPieces(
    audioQueue: Channel<QueuedPlaybackPiece>,
    manager: SherpaTtsManager,
    onParagraphStarted: (Int) -> Unit
) {
    var totalWritten = 0L
    // Zero never matches a real rate, so the first piece always builds a new track.
    var currentSampleRate = 0

    // 提升为音频线程优先级
    try { 
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO) 
    } catch (_: Throwable) {}

    for (piece in audioQueue) {
        if (!manager._isPreviewPlaying.value) break

        if (piece.isFirstChunkOfParagraph) {
            onParagraphStarted(piece.paragraphIndex)
        }

        // 懒加载AudioTrack，支持采样率变化时重新创建
        if (manager.activeAudioTrack == null || currentSampleRate != piece.sampleRate) {
            // The old track plays out what it holds before it goes.
            manager.activeAudioTrack?.let { old ->
                AudioProcessor.drainStreamAudioTrack(old, totalWritten, currentSampleRate) { manager._isPreviewPlaying.value }
            }
            // Stopped while it played out: no new track is built.
            if (!manager._isPreviewPlaying.value) break
            try {
                manager.activeAudioTrack?.stop()
                manager.activeAudioTrack?.release()
            } catch (_: Throwable) {}
            val minBuf = AudioTrack.getMinBufferSize(
                piece.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            ).coerceAtLeast(8192)
            val newTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(piece.sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(minBuf * 3)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            newTrack.play()
            manager.activeAudioTrack = newTrack
            currentSampleRate = piece.sampleRate
            totalWritten = 0L
        }

        // 阻塞写入
        val track = manager.activeAudioTrack ?: break
        var offset = 0
        while (offset < piece.pcm16.size && manager._isPreviewPlaying.value) {
            val written = track.write(piece.pcm16, offset, piece.pcm16.size - offset)
            // A zero or error return from write abandons the rest of this piece.
            if (written <= 0) break
            offset += written
            totalWritten += written
        }
    }

    // 等待剩余音频播放完成
    val track = manager.activeAudioTrack
    // Skipped when stopped or when nothing was written to the current track.
    if (manager._isPreviewPlaying.value && track != null && totalWritten > 0) {
        AudioProcessor.drainStreamAudioTrack(track, totalWritten, currentSampleRate) {
            manager._isPreviewPlaying.value
        }
    }
}
