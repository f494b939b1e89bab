/*
 * Rewrites a cloned voice's reference WAV in place: it reads the clip as 24 kHz mono (at most 60
 * s), cuts an optional time slice, denoises and sanitizes it, then saves it over the original
 * file. It then drops the cached reference audio and page audio so older clips are not reused,
 * normalizes the transcript and saves the updated profile.
 */
package com.weldetix.app.engine

import com.weldetix.app.data.VoiceProfile
import java.io.File

internal suspend fun SherpaTtsManager.purifyClonedVoiceOnDisk(
    profile: VoiceProfile,
    sliceStartSec: Float?,
    sliceEndSec: Float?,
    newRefText: String?
): VoiceProfile {
    val refFile = File(profile.refAudioPath)
    if (!refFile.exists()) {
        throw IllegalStateException("找不到原声锚点文件")
    }

    val anchorClip = AudioProcessor.readWavToMono24k(refFile, maxDurationSec = 60f)
    // Convert the requested slice bounds from seconds to sample indices, keeping at least one sample
    val sliceStart = (((sliceStartSec ?: 0f) * anchorClip.sampleRate).toInt())
        .coerceIn(0, anchorClip.samples.size - 1)
    // For example, at 24000 Hz an end of 2.5 s becomes sample 60000, and the end is kept above the
    // start so the slice is never empty.
    val sliceEnd = (((sliceEndSec ?: anchorClip.durationSec) * anchorClip.sampleRate).toInt())
        .coerceIn(sliceStart + 1, anchorClip.samples.size)

    val purified = anchorClip.samples
        .copyOfRange(sliceStart, sliceEnd)
        .let { denoiseVocalSamples24k(it) }
        .let { AudioProcessor.sanitizeClonePromptSamples(it, AudioProcessor.TARGET_SAMPLE_RATE) }

    AudioProcessor.saveWavFile(refFile, purified, AudioProcessor.TARGET_SAMPLE_RATE)
    invalidateRefAudioCache(profile.refAudioPath)
    clearPageAudioCache()

    // A null or blank new transcript keeps the old text, which is still normalized.
    val updatedProfile = if (newRefText.isNullOrBlank()) {
        profile.copy(refText = NovelTextSplitter.normalizeReferenceTranscript(profile.refText))
    } else {
        profile.copy(refText = NovelTextSplitter.normalizeReferenceTranscript(newRefText))
    }
    database.saveVoiceProfile(updatedProfile)
    return updatedProfile
}
