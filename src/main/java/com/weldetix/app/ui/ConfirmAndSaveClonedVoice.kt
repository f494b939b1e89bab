/*
 * Saves a cloned voice in three steps: it writes the anchor WAV on the IO dispatcher, builds a
 * CLONED profile pointing at that file, and stores the profile. Any exception is shown as a
 * message instead of propagating.
 */
package com.weldetix.app.ui

import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.engine.DecodedAudioClip
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.confirmAndSaveClonedVoice(
  clonePackId: String,
  finalName: String,
  speed: Float,
  pitch: Float,
  warmth: Float,
  draft: CloneDraftState,
  onSaved: () -> Unit,
  clip: DecodedAudioClip,
) {
  try {
    // This takes the first eight characters of a random UUID, for example clone_1a2b3c4d. The same
    // id also names the anchor file.
    val id = "clone_${UUID.randomUUID().toString().take(8)}"
    val anchorFile =
      withContext(Dispatchers.IO) { saveClonedAnchorFile(draft, clip, id) }

    val profile =
      VoiceProfile(
        id = id,
        name = finalName,
        categoryTag = "我的克隆",
        sourceType = VoiceSourceType.CLONED,
        packId = clonePackId,
        speed = speed,
        pitchSemitones = pitch,
        warmthEq = warmth,
        refAudioPath = anchorFile.absolutePath,
        refText = draft.referenceText.trim(),
      )

    saveCustomVoiceProfile(profile, true)
    // onSaved runs only after the profile has been stored without throwing.
    onSaved()
  } catch (error: Exception) {
    showMessage("保存克隆声音失败：${error.localizedMessage}")
  }
}
