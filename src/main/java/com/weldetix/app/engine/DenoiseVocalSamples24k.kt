/*
 * Runs the GTCRN denoiser over 24 kHz float samples, then blends its output with the original
 * through a high-band enhancement step. The denoiser is built from app assets on first use and
 * cached on the manager, and both loading and inference happen under the manager's engine mutex.
 */
package com.weldetix.app.engine

import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserGtcrnModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiserModelConfig
import kotlinx.coroutines.sync.withLock

/**
 * 用 GTCRN 对 24kHz 干声 PCM 降噪；降噪结果重采样回 24kHz 后与原始信号一起交给
 * enhanceDenoisedWithHighBandAir 处理。降噪器首次使用时加载并缓存。
 */
internal suspend fun denoiseVocalSamples24k(
    samples24k: FloatArray,
    manager: SherpaTtsManager
): FloatArray {
    // Empty input returns at once, before any model is loaded.
    if (samples24k.isEmpty()) return samples24k
    manager.engineMutex.withLock {
        var denoiser = manager.loadedDenoiser
        if (denoiser == null) {
            val config = OfflineSpeechDenoiserConfig(
                model = OfflineSpeechDenoiserModelConfig(
                    gtcrn = OfflineSpeechDenoiserGtcrnModelConfig(model = "gtcrn_simple.onnx"),
                    numThreads = 2,
                    debug = false,
                    provider = "cpu"
                )
            )
            denoiser = OfflineSpeechDenoiser(manager.context.assets, config)
            manager.loadedDenoiser = denoiser
        }
        val denoised = denoiser.run(samples24k, AudioProcessor.TARGET_SAMPLE_RATE)
        // If denoising yields nothing, the original samples come back unchanged.
        if (denoised.samples.isEmpty()) return samples24k
        // Resampling the output to 24 kHz gives both signals the same rate before blending.
        val alignedReference = AudioProcessor.resampleSinc(
            denoised.samples,
            denoised.sampleRate,
            AudioProcessor.TARGET_SAMPLE_RATE
        )
        return AudioProcessor.enhanceDenoisedWithHighBandAir(
            samples24k,
            alignedReference,
            AudioProcessor.TARGET_SAMPLE_RATE
        )
    }
}
