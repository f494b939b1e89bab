/*
 * Writes a clone draft's processed reference samples to a new WAV in the cache directory, named by
 * the current time in milliseconds, for preview playback.
 */
package com.weldetix.app.ui

import com.weldetix.app.engine.AudioProcessor
import com.weldetix.app.engine.DecodedAudioClip
import java.io.File

internal suspend fun MainViewModel.buildPreviewAnchorFile(
  draft: CloneDraftState,
  clip: DecodedAudioClip,
): File {
  val processedSamples = buildProcessedReferenceSamples(draft = draft, clip = clip)
  val previewFile =
    File(app.cacheDir, "preview_clone_anchor_${System.currentTimeMillis()}.wav")
  AudioProcessor.saveWavFile(previewFile, processedSamples, clip.sampleRate)
  return previewFile
}
