/*
 * Writes the processed reference samples of a clone draft to a WAV file under the app's files
 * directory and returns that file.
 */
package com.weldetix.app.ui

import com.weldetix.app.engine.AudioProcessor
import com.weldetix.app.engine.DecodedAudioClip
import java.io.File

internal suspend fun MainViewModel.saveClonedAnchorFile(
  draft: CloneDraftState,
  clip: DecodedAudioClip,
  voiceId: String,
): File {
  val processedSamples = buildProcessedReferenceSamples(draft = draft, clip = clip)
  val storageDir = File(app.filesDir, "cloned_anchors").apply { mkdirs() }
  // The file is named after the voice id, so each saved voice maps to one stable path.
  val targetFile = File(storageDir, "${voiceId}.wav")
  AudioProcessor.saveWavFile(targetFile, processedSamples, clip.sampleRate)
  return targetFile
}
