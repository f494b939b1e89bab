package com.weldetix.app.engine

import android.content.Context
import android.util.LruCache
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineTts
import com.weldetix.app.data.EngineArchitecture
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.io.File
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.pow

class SherpaTtsManager(context: Context) {

    companion object

    private data class FastPromptAnchor(val samples: FloatArray, val sampleRate: Int, val refText: String)

    private val database = VoiceDatabase(context)
    private val packManager = VoicePackManager(context)
    private val refAudioCache = LruCache<String, DecodedAudioClip>(8)
    private val fastPromptCache = LruCache<String, FastPromptAnchor>(16)
    private val refTimbreCache = LruCache<String, ReferenceTimbreProfile>(32)

    private fun alignSubTranscriptWithUserRefText(
        asrSubText: String,
        fullUserCleanRefText: String,
        sliceStartSec: Float
    ): String {
        /**
         * The mapping below copies a prefix of the user's text, so it only fits a window that
         * starts at the clip's beginning. Later windows keep the ASR text.
         */
        if (sliceStartSec > 0.2f) return asrSubText
        val asrHanzis = asrSubText.filter { it.code in 0x4E00..0x9FFF }
        if (asrHanzis.length < 4) return asrSubText
        val targetHanziCount = asrHanzis.length
        val builder = StringBuilder()
        var count = 0
        for (char in fullUserCleanRefText) {
            builder.append(char)
            if (char.code in 0x4E00..0x9FFF) {
                count++
                if (count >= targetHanziCount) break
            }
        }
        val mappedTextRaw = builder.toString()
        val mappedHanzis = mappedTextRaw.filter { it.code in 0x4E00..0x9FFF }
        /**
         * The user's text ran out of hanzi before matching the ASR count, so there is nothing to
         * align.
         */
        if (mappedHanzis.length != asrHanzis.length) return asrSubText
        var matchCount = 0
        for (i in asrHanzis.indices) {
            if (asrHanzis[i] == mappedHanzis[i]) {
                matchCount++
            }
        }
        /**
         * Hanzi are compared position by position. For example, 6 matches out of 10 gives 0.6,
         * which is enough to take the user's punctuated wording.
         */
        val ratio = matchCount.toFloat() / asrHanzis.length
        if (ratio >= 0.6f) {
            return NovelTextSplitter.normalizeReferenceTranscript(mappedTextRaw)
        }
        return asrSubText
    }

    // Trimmed prompt clips (wav + transcript) persisted so they survive cache eviction and restarts.
    private val fastSubAnchorDir = File(context.filesDir, "fast_sub_anchors")

    private fun getOrBuildFastRuntimePromptLocked(
        profile: VoiceProfile,
        fullClip: DecodedAudioClip,
        fullCleanRefText: String
    ): FastPromptAnchor {
        val refFile = File(profile.refAudioPath)
        val lastModified = refFile.lastModified()
        // The file's modification time is part of the key, so re-recording the reference at the
        // same path builds a new prompt. Changing the version tag also changes the disk file names
        // derived below.
        val cacheKey = "${profile.refAudioPath}|$lastModified|$fullCleanRefText|v7"
        fastPromptCache.get(cacheKey)?.let { return it }

        // The divisor is at least 1, so a zero sample rate cannot divide by zero. Example: 120000
        // samples at 24000 Hz gives 5.0 - 0.08 = 4.92 s, which is above 4.1, so the clip is
        // trimmed.
        val effectiveDurationSec = fullClip.samples.size.toFloat() / fullClip.sampleRate.coerceAtLeast(1) - 0.08f
        val maxSafeAnchorSec = 4.1f

        // Short references are used whole.
        if (effectiveDurationSec <= maxSafeAnchorSec) {
            val anchor = FastPromptAnchor(fullClip.samples, fullClip.sampleRate, fullCleanRefText)
            fastPromptCache.put(cacheKey, anchor)
            return anchor
        }

        val md5 = MessageDigest.getInstance("MD5").digest(cacheKey.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val physicsCacheFile = File(fastSubAnchorDir, "sub_${md5}.wav")
        val physicsTxtFile = File(fastSubAnchorDir, "sub_${md5}.txt")

        // Reuse a sub-anchor saved by an earlier run.
        if (physicsCacheFile.exists() && physicsCacheFile.length() > 44L && physicsTxtFile.exists()) {
            runCatching {
                val cachedClip = AudioProcessor.readWavToMono24k(physicsCacheFile)
                val cachedSamples = AudioProcessor.sanitizeClonePromptSamples(cachedClip.samples, cachedClip.sampleRate)
                val cachedText = physicsTxtFile.readText().trim()
                if (cachedText.isNotBlank() && cachedSamples.isNotEmpty()) {
                    FastPromptAnchor(cachedSamples, cachedClip.sampleRate, cachedText)
                } else null
            }.getOrNull()?.let {
                fastPromptCache.put(cacheKey, it)
                return it
            }
        }

        // First choice: cut at a comma pause that lines up with the transcript.
        val commaSplitSample = AudioProcessor.extractFastPromptByCommaValley(fullClip.samples, fullCleanRefText, fullClip.sampleRate)
        if (commaSplitSample != null) {
            val (cleanSubSamples, aligned) = commaSplitSample
            // A failed save is ignored. The anchor is still used and cached in memory for this
            // run.
            runCatching {
                AudioProcessor.saveWavFile(physicsCacheFile, cleanSubSamples, fullClip.sampleRate)
                physicsTxtFile.writeText(aligned)
            }
            val supremeAnchor = FastPromptAnchor(cleanSubSamples, fullClip.sampleRate, aligned)
            fastPromptCache.put(cacheKey, supremeAnchor)
            return supremeAnchor
        }

        // Second choice: pick a clean window and transcribe it with the ASR model.
        if (packManager.isPackInstalled("paraformer-zh-small")) {
            val smartAnchor = runCatching {
                val window = AudioProcessor.findSmartCleanWindow(fullClip.samples, fullClip.sampleRate, 2.4f, 4.1f)

                val duration = window.second - window.first
                // The accepted length (2.1–4.5 s) is a little wider than the requested one
                // (2.4–4.1 s).
                if (duration in 2.1f..4.5f) {
                    val startIdx = (window.first * fullClip.sampleRate).toInt().coerceIn(0, fullClip.samples.size - 1)
                    // The end index is kept past the start, so the range is never empty.
                    val endIdx = (window.second * fullClip.sampleRate).toInt().coerceIn(startIdx + 1, fullClip.samples.size)
                    val cleanSubSamples = AudioProcessor.sanitizeClonePromptSamples(fullClip.samples.copyOfRange(startIdx, endIdx), fullClip.sampleRate)

                    val subText = recognizeSamples16kLocked(cleanSubSamples)
                    // Fewer than 6 hanzi is too little transcript to make a useful prompt.
                    if (!subText.isNullOrBlank() && subText.count { it.code in 0x4E00..0x9FFF } >= 6) {
                        val alignedText = alignSubTranscriptWithUserRefText(subText, fullCleanRefText, window.first)
                        AudioProcessor.saveWavFile(physicsCacheFile, cleanSubSamples, fullClip.sampleRate)
                        physicsTxtFile.writeText(alignedText)
                        FastPromptAnchor(cleanSubSamples, fullClip.sampleRate, alignedText)
                    } else null
                } else null
            }.getOrNull()

            smartAnchor?.let {
                fastPromptCache.put(cacheKey, it)
                return it
            }
        }

        // This whole-clip fallback is cached only in memory, so after a restart the cut and the
        // ASR are tried again.
        val finalAnchor = FastPromptAnchor(fullClip.samples, fullClip.sampleRate, fullCleanRefText)
        fastPromptCache.put(cacheKey, finalAnchor)
        return finalAnchor
    }

    private fun prepareTtsAndConfigLocked(
        voice: VoiceProfile,
        playbackSpeed: Float,
        cppMinWords: Int,
        overrideSteps: Int? = null
    ): Pair<OfflineTts, GenerationConfig> {
        val spec = VoicePackCatalog.findById(voice.packId)
            ?: throw IllegalStateException("未知人声包: ${voice.packId}")
        val tts = getOrLoadStandardEngine(voice.packId, spec.architecture)

        val interp = playbackSpeed
        val finalSpeed = (voice.speed * interp).coerceIn(0.4f, 2.5f)
        // Pitch shifts under 0.05 semitone count as none. +12 semitones gives a factor of 2.0, so
        // a final speed of 1.0 becomes a generation speed of 0.5.
        val pitchFactor = if (abs(voice.pitchSemitones) >= 0.05f) {
            2.0.pow(voice.pitchSemitones / 12.0).toFloat()
        } else {
            1f
        }

        val generationSpeed = (finalSpeed / pitchFactor).coerceIn(0.35f, 2.8f)
        // The speaker id is kept within the model's speakers. A model that reports no speakers
        // gets 0.
        val sid = voice.primarySid.coerceIn(0, (tts.numSpeakers() - 1).coerceAtLeast(0))
        // Example: cppMinWords 4 gives a minimum of 16 and a maximum of 24. A value of 20 gives 28
        // and 36.
        val minSentenceWords = (cppMinWords + 8).coerceAtLeast(16)
        val maxSentenceWords = (cppMinWords + 16).coerceAtLeast(24)

        val gen = if (spec.architecture == EngineArchitecture.ZIPVOICE_CLONE || voice.sourceType == VoiceSourceType.CLONED) {
            if (voice.refAudioPath.isEmpty() || !File(voice.refAudioPath).exists()) {
                throw IllegalStateException("克隆音色缺少参考音频文件")
            }
            val promptCacheKey = "${voice.refAudioPath}|v14"
            val promptClip = refAudioCache.get(promptCacheKey) ?: run {
                val fresh = AudioProcessor.readWavToMono24k(File(voice.refAudioPath))
                val stable = AudioProcessor.sanitizeClonePromptSamples(fresh.samples, fresh.sampleRate)
                DecodedAudioClip(stable, fresh.sampleRate).also {
                    refAudioCache.put(promptCacheKey, it)
                    AudioProcessor.computeReferenceTimbreProfile(it.samples, it.sampleRate)?.let { timbre ->
                        refTimbreCache.put(voice.refAudioPath, timbre)
                    }
                }
            }
            // The timbre entry can be missing while the clip is still cached, because the caches
            // evict separately or the earlier computation returned null.
            if (refTimbreCache.get(voice.refAudioPath) == null) {
                AudioProcessor.computeReferenceTimbreProfile(promptClip.samples, promptClip.sampleRate)?.let {
                    refTimbreCache.put(voice.refAudioPath, it)
                }
            }
            // Fall back to ASR, then to a fixed sentence, when the reference text is blank.
            val fullCleanRefText = NovelTextSplitter.restoreTranscriptCommasFromAudioPauses(
                voice.refText,
                promptClip.samples,
                promptClip.sampleRate
            ).ifBlank {
                // If ASR fails or returns nothing, the fixed sentence is used.
                runCatching { recognizeSamples16kLocked(promptClip.samples) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "你好，今天天气真不错。"
            }

            val runtimePrompt = getOrBuildFastRuntimePromptLocked(voice, promptClip, fullCleanRefText)
            val cloneGuidance = database.cloneGuidanceScaleFlow.value
            val cloneSteps = (overrideSteps ?: database.cloneStepsFlow.value).coerceIn(2, 6)

            val cloneShift = optimalTShiftForSteps(cloneSteps)

            // The clone path always generates at speed 1.0 and speaker 0. playbackSpeed and the
            // pitch settings do not reach this config.
            GenerationConfig(
                silence_scale = 1.0f,
                speed = 1.0f,
                sid = 0,
                reference_audio = runtimePrompt.samples,
                reference_sample_rate = runtimePrompt.sampleRate,
                reference_text = runtimePrompt.refText,
                num_steps = cloneSteps,
                extra = mapOf(
                    "min_words_in_sentence" to minSentenceWords.toString(),
                    "max_words_in_sentence" to maxSentenceWords.toString(),
                    "guidance_scale" to cloneGuidance.toString(),
                    "num_steps" to cloneSteps.toString(),
                    "t_shift" to cloneShift.toString()
                )
            )
        } else {
            GenerationConfig(
                silence_scale = voice.pauseScale.coerceIn(0.06f, 0.5f),
                speed = generationSpeed,
                sid = sid,
                extra = null
            )
        }
        return tts to gen
    }
}
