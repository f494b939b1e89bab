// Stand-in for sherpa-onnx's Kotlin API (offline speech denoiser), written from the app's caller
// engine/DenoiseVocalSamples24k.kt: only the members it calls. It loads no neural model: it opens the
// model it is configured with (from the AssetManager when one is given, else as a file; a missing one
// fails like a failed load) and denoises by spectral gating: a per-frequency noise power is taken from
// the quietest fifth of the frames, and every short-time spectrum is attenuated where it does not rise
// above it.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.IOException
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

data class OfflineSpeechDenoiserGtcrnModelConfig(
    var model: String = "",
)

data class OfflineSpeechDenoiserModelConfig(
    var gtcrn: OfflineSpeechDenoiserGtcrnModelConfig = OfflineSpeechDenoiserGtcrnModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
)

data class OfflineSpeechDenoiserConfig(
    var model: OfflineSpeechDenoiserModelConfig = OfflineSpeechDenoiserModelConfig(),
)

class DenoisedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineSpeechDenoiser(
    assetManager: AssetManager? = null,
    var config: OfflineSpeechDenoiserConfig = OfflineSpeechDenoiserConfig(),
) {
    private companion object {
        const val N = 512
        const val HOP = N / 2
        const val QUIET_FRACTION = 0.2
        const val OVER_SUBTRACTION = 3.0
        const val GAIN_FLOOR = 0.03
    }

    private val window = DoubleArray(N) { sqrt(0.5 - 0.5 * cos(2.0 * PI * it / N)) }

    init {
        val model = config.model.gtcrn.model
        if (assetManager != null) {
            try {
                assetManager.open(model).close()
            } catch (e: IOException) {
                throw IllegalStateException("sherpa-onnx: denoiser model asset not found: '$model'", e)
            }
        } else {
            requireModelFile(model, "denoiser model")
        }
    }

    /** Returns as many samples as given, at the given rate. */
    fun run(samples: FloatArray, sampleRate: Int): DenoisedAudio {
        val n = samples.size
        if (n == 0) return DenoisedAudio(FloatArray(0), sampleRate)
        val padded = DoubleArray(HOP + n + N)
        for (i in 0 until n) padded[HOP + i] = samples[i].toDouble()
        val frames = (padded.size - N) / HOP + 1
        val bins = N / 2 + 1
        val re = DoubleArray(N)
        val im = DoubleArray(N)

        // Pass 1: magnitudes, then each bin's noise power as its mean over the quietest frames.
        val mags = Array(bins) { DoubleArray(frames) }
        val frameEnergy = DoubleArray(frames)
        for (f in 0 until frames) {
            spectrum(padded, f * HOP, re, im)
            for (k in 0 until bins) {
                mags[k][f] = sqrt(re[k] * re[k] + im[k] * im[k])
                frameEnergy[f] += mags[k][f] * mags[k][f]
            }
        }
        // The first and last frames are half padding, so they count only in very short inputs.
        val candidates = if (frames > 4) (1 until frames - 1) else (0 until frames)
        val quiet = candidates.sortedBy { frameEnergy[it] }
            .take(max(1, (candidates.count() * QUIET_FRACTION).toInt()))
        val noisePower = DoubleArray(bins) { k -> quiet.sumOf { mags[k][it] * mags[k][it] } / quiet.size }

        // Pass 2: gate each spectrum against the floor and overlap-add the result.
        val out = DoubleArray(padded.size)
        for (f in 0 until frames) {
            spectrum(padded, f * HOP, re, im)
            for (k in 0 until bins) {
                val mag = mags[k][f]
                val gain = if (mag <= 1e-12) GAIN_FLOOR else {
                    val ratio = noisePower[k] / (mag * mag)
                    max(GAIN_FLOOR, sqrt(max(0.0, 1.0 - OVER_SUBTRACTION * ratio)))
                }
                re[k] *= gain; im[k] *= gain
                if (k in 1 until N / 2) { re[N - k] = re[k]; im[N - k] = -im[k] }
            }
            fft(re, im, inverse = true)
            for (i in 0 until N) out[f * HOP + i] += re[i] / N * window[i]
        }
        return DenoisedAudio(FloatArray(n) { out[HOP + it].toFloat() }, sampleRate)
    }

    fun release() {}

    private fun spectrum(src: DoubleArray, start: Int, re: DoubleArray, im: DoubleArray) {
        for (i in 0 until N) { re[i] = src[start + i] * window[i]; im[i] = 0.0 }
        fft(re, im, inverse = false)
    }

    /** In-place radix-2 FFT (unscaled both ways). */
    private fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val size = re.size
        var j = 0
        for (i in 1 until size) {
            var bit = size shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= size) {
            val angle = (if (inverse) 2.0 else -2.0) * PI / len
            for (start in 0 until size step len) {
                for (m in 0 until len / 2) {
                    val wr = cos(angle * m)
                    val wi = sin(angle * m)
                    val a = start + m
                    val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi
                    val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr; im[b] = im[a] - xi
                    re[a] += xr; im[a] += xi
                }
            }
            len = len shl 1
        }
    }
}
