package com.weldetix.app.data

/**
 * Unified voice profile (PRESET / CLONED / MULTI_ROLE).
 */
data class VoiceProfile(
  val id: String,
  val name: String,
  val categoryTag: String,
  val sourceType: VoiceSourceType,

  val packId: String,
  val primarySid: Int = 0,

  val speed: Float = 1.0f,
  val pitchSemitones: Float = 0f,
  val warmthEq: Float = 0f,

  val pauseScale: Float = 0.2f,

  val refAudioPath: String = "",
  val refText: String = "",

  val narratorVoiceId: String = "",
  val dialogueVoiceId: String = "",

  val createdAt: Long = System.currentTimeMillis()
)
