package com.weldetix.app.engine

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineTts
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.io.File
import java.security.MessageDigest

/**
 * Wraps the sherpa-onnx offline TTS engine.
 */
class SherpaTtsManager(private val context: Context) {

    private val database = VoiceDatabase(context)

    /**
     * MD5 cache key for a fully synthesized paragraph. Covers every voice and clone setting
     * that affects the output, including the reference audio's modification time and, for
     * multi-role voices, the fingerprints of the narrator and dialogue sub-voices.
     */
    internal fun buildFullParagraphCacheKey(cleanText: String, p: VoiceProfile, extSpeed: Float): String {
        val paragraphGapMs: Int = database.paragraphGapMsFlow.value
        val guidanceScale: Float = database.cloneGuidanceScaleFlow.value
        val cloneSteps: Int = database.cloneStepsFlow.value
        val enginePref = database.cloneEnginePrefFlow.value.name
        // A replaced reference file at the same path changes its modification time and so the key.
        // A missing file or an empty path both give 0.
        val refAudioModified = if (p.refAudioPath.isNotEmpty()) File(p.refAudioPath).lastModified() else 0L
        val subVoiceFingerprint = if (p.sourceType == VoiceSourceType.MULTI_ROLE) {
            buildSubVoiceFingerprint(p.narratorVoiceId) + "||" + buildSubVoiceFingerprint(p.dialogueVoiceId)
        } else {
            ""
        }
        // The leading version tag keeps keys from other layouts apart; raising it makes every
        // earlier cache entry miss.
        val raw = "v25|${p.id}|${p.packId}|${p.primarySid}|$enginePref|" +
            "${p.speed}|$extSpeed|${p.pitchSemitones}|${p.warmthEq}|" +
            "${p.refAudioPath}|$refAudioModified|${p.refText}|${p.narratorVoiceId}|" +
            "${p.dialogueVoiceId}|$subVoiceFingerprint|$paragraphGapMs|$guidanceScale|$cloneSteps|" +
            cleanText
        val digest = MessageDigest.getInstance("MD5").digest(raw.toByteArray(Charsets.UTF_8))
        // Each of the 16 MD5 bytes becomes two lowercase hex digits, giving 32 characters; a byte
        // of -1 formats as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Time shift to use for the given number of clone sampling steps; fewer steps shift further. */
    private fun optimalTShiftForSteps(steps: Int): Float {
        return when {
            // Zero and negative step counts also fall here.
            steps <= 2 -> 0.62f
            steps == 3 -> 0.54f
            else -> 0.5f
        }
    }

    private data class FastPromptAnchor(val samples: FloatArray, val sampleRate: Int, val refText: String)

    private data class LoadedEngineEntry(val packId: String, val threads: Int, val tts: OfflineTts)

    companion object
}
