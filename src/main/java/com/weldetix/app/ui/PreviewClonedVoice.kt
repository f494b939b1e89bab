/*
 * Previews a clone draft before saving. It writes a cache preview anchor on the IO dispatcher,
 * wraps it in a temporary CLONED profile with the chosen speed, pitch and warmth, and auditions
 * the test text with it.
 */
package com.weldetix.app.ui

import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.engine.DecodedAudioClip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.previewClonedVoice(
  clonePackId: String,
  speed: Float,
  pitch: Float,
  warmth: Float,
  draft: CloneDraftState,
  testNovelText: String,
  clip: DecodedAudioClip,
) {
  val anchorFile =
    withContext(Dispatchers.IO) { buildPreviewAnchorFile(draft, clip) }

  // Every preview reuses the same fixed id, while the anchor path is new on each call.
  val tempProfile =
    VoiceProfile(
      id = "temp_clone_preview",
      name = "克隆试听",
      categoryTag = "声音克隆",
      sourceType = VoiceSourceType.CLONED,
      packId = clonePackId,
      speed = speed,
      pitchSemitones = pitch,
      warmthEq = warmth,
      refAudioPath = anchorFile.absolutePath,
      refText = draft.referenceText.trim(),
    )
  auditionProfile(tempProfile, testNovelText)
}
