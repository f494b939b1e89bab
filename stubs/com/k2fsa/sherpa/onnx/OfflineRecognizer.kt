// Stand-in for sherpa-onnx's Kotlin API (offline speech recognition), written from the app's callers
// in engine/ (SherpaTtsManager's Paraformer path): only the members they call. It loads no neural
// model: it checks that the model and tokens files exist (a missing one fails like a failed load) and
// transcribes by energy: every voiced stretch of the input becomes tokens of the pack's tokens.txt,
// chosen from the stretch's length, loudness and brightness. Silence gives an empty text.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

data class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)

data class OfflineParaformerModelConfig(
    var model: String = "",
)

data class OfflineModelConfig(
    var paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    var tokens: String = "",
    var modelType: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(var config: OfflineRecognizerConfig = OfflineRecognizerConfig()) {
    private val tokens: List<String>

    init {
        requireModelFile(config.modelConfig.paraformer.model, "paraformer model")
        requireModelFile(config.modelConfig.tokens, "tokens")
        // tokens.txt holds "<token> <id>" a line; control symbols such as <blank> are not spoken.
        tokens = File(config.modelConfig.tokens).readLines()
            .map { it.trim().substringBefore(' ').removeSuffix("@@").replace('\u2581', ' ') }
            .filter { it.isNotBlank() && !(it.startsWith("<") && it.endsWith(">")) }
        check(tokens.isNotEmpty()) { "sherpa-onnx: tokens file holds no tokens: ${config.modelConfig.tokens}" }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val samples = stream.samples
        val frame = max(stream.sampleRate / 50, 64) // 20 ms
        val frameCount = samples.size / frame
        val rms = FloatArray(frameCount)
        val zcr = FloatArray(frameCount)
        for (f in 0 until frameCount) {
            var sum = 0.0
            var crossings = 0
            for (i in f * frame until (f + 1) * frame) {
                sum += samples[i] * samples[i]
                if (i > f * frame && (samples[i] >= 0f) != (samples[i - 1] >= 0f)) crossings++
            }
            rms[f] = sqrt(sum / frame).toFloat()
            zcr[f] = crossings.toFloat() / frame
        }
        val loudest = rms.maxOrNull() ?: 0f
        val threshold = max(0.01f, loudest * 0.12f)
        val text = StringBuilder()
        var f = 0
        while (f < frameCount) {
            if (rms[f] < threshold) { f++; continue }
            var end = f
            // A stretch ends at two quiet frames (40 ms) in a row.
            while (end < frameCount && (rms[end] >= threshold || (end + 1 < frameCount && rms[end + 1] >= threshold))) end++
            val length = end - f
            if (length >= 3) {
                val energy = (f until end).sumOf { rms[it].toDouble() } / length
                val brightness = (f until end).sumOf { zcr[it].toDouble() } / length
                // About one syllable per 200 ms of voice.
                val syllables = max(1, (length / 10.0).roundToInt())
                repeat(syllables) { s ->
                    val key = (energy * 997).toInt() * 31 + (brightness * 4001).toInt() * 17 + length * 7 + s * 13
                    text.append(tokens[Math.floorMod(key, tokens.size)])
                }
            }
            f = end
        }
        stream.result = OfflineRecognizerResult(text.toString())
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    fun release() {}
}
