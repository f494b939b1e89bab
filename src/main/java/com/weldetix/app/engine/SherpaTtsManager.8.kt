package com.weldetix.app.engine

import android.os.PerformanceHintManager
import android.util.Log
import android.util.LruCache
import com.weldetix.app.data.VoiceProfile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SherpaTtsManager(
    private val scope: CoroutineScope,
    private val loadedEngines: LinkedHashMap<String, LoadedEngineEntry>,
    private val refTimbreCache: LruCache<String, ReferenceTimbreProfile>,
    private val anchorEqCache: ConcurrentHashMap<String, FloatArray>,
    private val diskCacheDir: File
) {

    @Volatile
    private var adpfHintSession: PerformanceHintManager.Session? = null

    companion object

    private fun runNeuralSegmentSafeLocked(
        text: String,
        profile: VoiceProfile,
        externalSpeed: Float,
        forceSampleRate: Int?,
        tailKeepMs: Int,
        overrideCloneSteps: Int?
    ): CachedAudioItem {
        val firstResult = runCatching {
            runNeuralSegmentLocked(text, profile, externalSpeed, forceSampleRate, tailKeepMs, overrideCloneSteps)
        }
        val first = firstResult.getOrNull()
        // A non-cacheable first result, such as silence, also triggers the retries, not only an
        // exception.
        if (first != null && first.cacheable) return first

        // 合成抛出异常时释放该语音包的引擎，重试时会重新加载
        firstResult.exceptionOrNull()?.let { e ->
            Log.w(
                "SherpaTtsManager",
                "Clause synth failed on pack=${profile.packId}, resetting engine & retrying: ${e.message}"
            )
            runCatching {
                // Dropping the entry from loadedEngines makes the next attempt load a fresh engine
                // for this pack.
                loadedEngines.remove(profile.packId)?.tts?.release()
            }
        }

        // 只保留字母、数字和 CJK 字符，补句号后重试
        val cleaned = text
            .filter { it.isLetterOrDigit() || it in '\u4E00'..'\u9FFF' }
            .trim()
        // If nothing remains after cleaning, the retries are skipped and silence is returned.
        if (cleaned.isNotEmpty()) {
            val padded = "$cleaned。"
            val second = runCatching {
                runNeuralSegmentLocked(padded, profile, externalSpeed, forceSampleRate, tailKeepMs, overrideCloneSteps)
            }.getOrNull()
            if (second != null && second.cacheable) return second

            resolveAnyInstalledPresetProfile()?.let { preset ->
                if (preset.packId != profile.packId) {
                    val fallback = runCatching {
                        runNeuralSegmentLocked(padded, preset, externalSpeed, forceSampleRate, tailKeepMs, null)
                    }.getOrNull()
                    // Audio from a different preset voice is marked non-cacheable so
                    // saveItemToDiskCacheAsync never stores it under this profile's key.
                    if (fallback != null) return fallback.copy(cacheable = false)
                }
            }
        }

        val sampleRate = forceSampleRate ?: 24000
        // Last resort of 0.06 s of silence, which is 1440 samples at 24000 Hz, never cacheable.
        val shortSilence = ShortArray((sampleRate * 0.06f).toInt())
        return CachedAudioItem(shortSilence, sampleRate, cacheable = false)
    }

    private fun runNeuralSegmentLocked(
        text: String,
        profile: VoiceProfile,
        externalSpeed: Float,
        forceSampleRate: Int?,
        tailKeepMs: Int,
        overrideCloneSteps: Int? = null
    ): CachedAudioItem {
        val isClone = isCloneProfile(profile)
        val formatted = if (isClone) NovelTextSplitter.formatChunkForZipVoice(text) else NovelTextSplitter.transliterateEnglishForZipVoice(text)
        if (formatted.isBlank()) {
            val sampleRate = forceSampleRate ?: 24000
            val shortSilence = ShortArray((sampleRate * 0.04f).toInt())
            return CachedAudioItem(shortSilence, sampleRate, cacheable = false)
        }

        val (preparedText, isJeQuestion) = if (isClone) NovelTextSplitter.expandStandaloneSingleCharForZipVoice(formatted) else Pair(formatted, false)

        // The word count passed on is at least 6, even for single-word text.
        val wordCount = NovelTextSplitter.countCppZipVoiceWords(preparedText).coerceAtLeast(6)
        val (currentTts, config) = prepareTtsAndConfigLocked(profile, externalSpeed, wordCount, overrideCloneSteps)

        val startTime = System.nanoTime()
        val audio = currentTts.generateWithConfig(preparedText, config)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Work durations under 20 ms are reported as 20 ms.
            val actualWorkNs = (System.nanoTime() - startTime).coerceAtLeast(20_000_000L) // 最小 20ms 报告单元
            runCatching { 
                adpfHintSession?.reportActualWorkDuration(actualWorkNs) 
            }
        }
        // When the audio has no rate, the engine's rate is used, raised to at least 24000.
        val generatedSampleRate = if (audio.sampleRate > 0) audio.sampleRate else currentTts.sampleRate().coerceAtLeast(24000)
        if (audio.samples.isEmpty()) {
            val sampleRate = forceSampleRate ?: generatedSampleRate
            val shortSilence = ShortArray((sampleRate * 0.05f).toInt())
            return CachedAudioItem(shortSilence, sampleRate, cacheable = false)
        }

        // 单字被扩展为自配对文本时，从生成音频中取出单个音节
        val trimmedSamples = if (isJeQuestion) {
            AudioProcessor.extractSingleSyllableFromSelfPair(audio.samples, generatedSampleRate)
        } else {
            audio.samples
        }

        var cleanedSamples = AudioProcessor.trimGeneratedEdgeSilence(
            trimmedSamples,
            generatedSampleRate,
            if (isClone) 24 else 12,
            tailKeepMs
        )
        if (isClone) {
            cleanedSamples = AudioProcessor.compactGeneratedInternalPauses(
                cleanedSamples, generatedSampleRate, 190, 440
            )
            // 克隆音色向参考音频对齐，并回写更新后的锚点 EQ
            val refProfile = refTimbreCache.get(profile.refAudioPath)
            if (refProfile != null) {
                cleanedSamples = AudioProcessor.matchClonedTimbreToReference(
                    cleanedSamples, refProfile, generatedSampleRate,
                    anchorEqCache[profile.refAudioPath]
                ) { anchorEqCache[profile.refAudioPath] = it }
            }
        }
        if (isClone) {
            val targetSpeech = (profile.speed * externalSpeed).coerceIn(0.45f, 2.50f)
            // 后级变调会改变时长，这里按音高比例预先补偿语速
            val pitchRatio = if (Math.abs(profile.pitchSemitones) >= 0.05f) Math.pow(2.0, profile.pitchSemitones / 12.0).toFloat() else 1.0f
            // Divides out the pitch ratio so the later pitch shift lands on the requested pace.
            // For example, +12 semitones gives a ratio of 2.0, so a target of 1.0 becomes a stage
            // speed of 0.5. The stage clamp is wider than the target clamp so this compensation is
            // not cut short.
            val stageSpeed = targetSpeech / pitchRatio
            cleanedSamples = AudioProcessor.timeStretchWsola(cleanedSamples, generatedSampleRate, stageSpeed.coerceIn(0.45f, 2.60f))
        }

        val targetSampleRate = forceSampleRate ?: generatedSampleRate
        val resampledSamples = if (targetSampleRate != generatedSampleRate) {
            AudioProcessor.resampleSinc(cleanedSamples, generatedSampleRate, targetSampleRate)
        } else {
            cleanedSamples
        }
        val finalShorts = AudioProcessor.applyPostDspToPcm16(resampledSamples, profile.pitchSemitones, profile.warmthEq)
        // Only non-empty output is cacheable.
        return CachedAudioItem(finalShorts, targetSampleRate, finalShorts.isNotEmpty())
    }

    fun saveItemToDiskCacheAsync(key: String, item: CachedAudioItem) {
        if (!item.cacheable || item.pcm16.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            val cacheFile = java.io.File(diskCacheDir, "$key.wav")
            if (cacheFile.exists()) return@launch
            // Writes to a uniquely named temp file, then renames it, so a half-written file never
            // appears under the .wav name and concurrent saves of one key don't share a temp file.
            val tempFile = java.io.File(diskCacheDir, "$key.${System.nanoTime()}.tmp")
            try {
                runCatching {
                    tempFile.writeBytes(AudioProcessor.encodeWavBytes(item.pcm16, item.sampleRate))
                    if (tempFile.renameTo(cacheFile)) {
                        trimDiskCacheIfNeeded()
                    }
                }
            } finally {
                // Removes the temp file when writing throws or the rename fails, for example when
                // another save already created the target.
                if (tempFile.exists()) runCatching { tempFile.delete() }
            }
        }
    }

    fun concatShortArrays(chunks: List<ShortArray>): ShortArray {
        // A single chunk is returned as the same array, not a copy. An empty list yields an empty
        // array.
        if (chunks.size == 1) return chunks[0]
        val totalLen = chunks.sumOf { it.size }
        val result = ShortArray(totalLen)
        var pos = 0
        for (chunk in chunks) {
            chunk.copyInto(result, pos)
            pos += chunk.size
        }
        return result
    }
}
