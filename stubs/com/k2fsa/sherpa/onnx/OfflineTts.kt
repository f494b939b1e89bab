// Stand-in for sherpa-onnx's Kotlin API (offline text-to-speech), written from the app's callers in
// engine/ (SherpaTtsManager): only the members they call. It loads no neural model: it checks that the
// model files its config names exist (a missing one fails like a failed load) and synthesizes a voiced
// harmonic signal whose length follows the text, the speed and the pause punctuation.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

data class OfflineTtsVitsModelConfig(
    var model: String = "",
    var lexicon: String = "",
    var tokens: String = "",
    var dataDir: String = "",
    var dictDir: String = "",
)

data class OfflineTtsZipVoiceModelConfig(
    var tokens: String = "",
    var encoder: String = "",
    var decoder: String = "",
    var vocoder: String = "",
    var lexicon: String = "",
    var guidanceScale: Float = 1.0f,
)

data class OfflineTtsModelConfig(
    var vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    var zipvoice: OfflineTtsZipVoiceModelConfig = OfflineTtsZipVoiceModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

data class OfflineTtsConfig(
    var model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    var ruleFsts: String = "",
    var ruleFars: String = "",
    var silenceScale: Float = 0.2f,
)

/** Per-call settings; the clone path fills the reference_* fields with the prompt audio and its text. */
class GenerationConfig(
    var silence_scale: Float = 0.2f,
    var speed: Float = 1.0f,
    var sid: Int = 0,
    var reference_audio: FloatArray? = null,
    var reference_sample_rate: Int = 0,
    var reference_text: String = "",
    var num_steps: Int = 4,
    var extra: Map<String, String>? = null,
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

/** A missing model file fails as a failed native load would, with IllegalArgumentException. */
internal fun requireModelFile(path: String, what: String) {
    require(path.isNotBlank() && File(path).isFile) { "sherpa-onnx: $what not found: '$path'" }
}

/** Comma-joined lists (lexicons, rule files): each named file must exist. */
internal fun requireModelFileList(paths: String, what: String) {
    paths.split(',').filter { it.isNotBlank() }.forEach { requireModelFile(it, what) }
}

internal fun requireModelDir(path: String, what: String) {
    if (path.isNotBlank()) require(File(path).isDirectory) { "sherpa-onnx: $what not found: '$path'" }
}

class OfflineTts(var config: OfflineTtsConfig = OfflineTtsConfig()) {
    private companion object {
        private const val VITS_SAMPLE_RATE = 22050
        private const val ZIPVOICE_SAMPLE_RATE = 24000
    }

    private val isZipVoice: Boolean = config.model.zipvoice.encoder.isNotBlank()

    @Volatile
    private var released = false

    init {
        val m = config.model
        if (isZipVoice) {
            requireModelFile(m.zipvoice.encoder, "zipvoice encoder")
            requireModelFile(m.zipvoice.decoder, "zipvoice decoder")
            requireModelFile(m.zipvoice.vocoder, "vocoder")
            requireModelFile(m.zipvoice.tokens, "tokens")
            requireModelFileList(m.zipvoice.lexicon, "lexicon")
        } else {
            requireModelFile(m.vits.model, "vits model")
            requireModelFile(m.vits.tokens, "tokens")
            requireModelFileList(m.vits.lexicon, "lexicon")
            requireModelDir(m.vits.dataDir, "data dir")
            requireModelDir(m.vits.dictDir, "dict dir")
        }
        requireModelFileList(config.ruleFsts, "rule fst")
        requireModelFileList(config.ruleFars, "rule far")
    }

    fun sampleRate(): Int = if (isZipVoice) ZIPVOICE_SAMPLE_RATE else VITS_SAMPLE_RATE

    /**
     * Speakers in the model. A real model states it in its metadata (n_speakers); the placeholder
     * model file may state it as a line `n_speakers=N`. Otherwise the model has one speaker.
     */
    fun numSpeakers(): Int {
        if (isZipVoice) return 1
        val head = runCatching {
            File(config.model.vits.model).inputStream().use { input ->
                val buf = ByteArray(256)
                String(buf, 0, input.read(buf).coerceAtLeast(0), Charsets.US_ASCII)
            }
        }.getOrDefault("")
        return Regex("n_speakers=(\\d+)").find(head)?.groupValues?.get(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    }

    fun release() {
        released = true
    }

    fun generateWithConfig(text: String, config: GenerationConfig): GeneratedAudio {
        check(!released) { "sherpa-onnx: OfflineTts used after release()" }
        val rate = sampleRate()
        val speed = config.speed.takeIf { it > 0f } ?: 1f
        val pauseScale = 0.6f + max(config.silence_scale, 0f) * (this.config.silenceScale / 0.2f).coerceIn(0.5f, 2f)
        val basePitch = referencePitchHz(config) ?: (170.0 + 23.0 * config.sid.coerceAtLeast(0))
        val out = FloatArrayBuilder()
        out.silence((rate * 0.03).toInt())
        var spoken = 0
        for (ch in text) {
            val seconds = when {
                ch.isLetterOrDigit() && ch.code >= 0x2E80 -> 0.20 // CJK: one syllable a character
                ch.isLetterOrDigit() -> 0.075 // Latin letters and digits
                else -> 0.0
            }
            if (seconds > 0.0) {
                // Each character gets its own pitch step so that different texts sound different.
                val step = ((ch.code * 7 + spoken * 3) % 9 - 4) / 40.0
                out.syllable((rate * seconds / speed).toInt(), rate, basePitch * (1.0 + step))
                spoken++
                continue
            }
            val pause = when (ch) {
                '。', '！', '？', '.', '!', '?', '…', '\n' -> 0.30
                '，', '、', '；', '：', ',', ';', ':', '—' -> 0.15
                else -> 0.0
            }
            if (pause > 0.0) out.silence((rate * pause * pauseScale / speed).toInt())
        }
        if (spoken == 0) return GeneratedAudio(FloatArray(0), rate)
        out.silence((rate * 0.03).toInt())
        return GeneratedAudio(out.toArray(), rate)
    }

    /** Pitch of the clone prompt (autocorrelation over its loudest 100 ms), or null without one. */
    private fun referencePitchHz(config: GenerationConfig): Double? {
        val ref = config.reference_audio ?: return null
        val rate = config.reference_sample_rate
        if (rate <= 0 || ref.size < rate / 5) return null
        val win = rate / 10
        var bestStart = 0
        var bestEnergy = 0.0
        var start = 0
        while (start + win <= ref.size) {
            var e = 0.0
            for (i in start until start + win) e += ref[i] * ref[i]
            if (e > bestEnergy) { bestEnergy = e; bestStart = start }
            start += win / 2
        }
        if (sqrt(bestEnergy / win) < 1e-3) return null
        val minLag = rate / 400
        val maxLag = rate / 70
        var bestLag = 0
        var bestCorr = 0.0
        for (lag in minLag..maxLag) {
            var c = 0.0
            for (i in bestStart until bestStart + win - lag) c += ref[i] * ref[i + lag]
            if (c > bestCorr) { bestCorr = c; bestLag = lag }
        }
        return if (bestLag > 0) rate.toDouble() / bestLag else null
    }

    private class FloatArrayBuilder {
        private var data = FloatArray(4096)
        private var size = 0

        private fun ensure(extra: Int) {
            if (size + extra > data.size) data = data.copyOf(max(data.size * 2, size + extra))
        }

        fun silence(count: Int) {
            ensure(count)
            size += count
        }

        /** A voiced syllable: six harmonics under a raised-cosine envelope with a slight falling pitch. */
        fun syllable(count: Int, rate: Int, pitchHz: Double) {
            ensure(count)
            var phase = 0.0
            for (i in 0 until count) {
                val t = i.toDouble() / count
                val f0 = pitchHz * (1.04 - 0.08 * t)
                phase += 2.0 * PI * f0 / rate
                var v = 0.0
                for (h in 1..6) v += sin(phase * h) / h
                val edge = min(1.0, min(t, 1.0 - t) / 0.15)
                val env = 0.5 - 0.5 * kotlin.math.cos(PI * edge)
                data[size + i] = (0.22 * env * v).toFloat().coerceIn(-0.95f, 0.95f)
            }
            size += count
        }

        fun toArray(): FloatArray = data.copyOf(size)
    }
}
