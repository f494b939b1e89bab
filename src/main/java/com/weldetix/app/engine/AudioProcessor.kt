package com.weldetix.app.engine

import android.content.Context
import android.media.AudioTrack
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** PCM / 包络 / 裁剪 / WAV 读写、WSOLA 变速、FFT 音色匹配与音高处理。 */
object AudioProcessor {

    /**
     * Every decode path resamples to this rate, and most default sampleRate parameters use it, so
     * the millisecond-based frame sizes below are normally computed against 24000.
     */
    const val TARGET_SAMPLE_RATE = 24000
    /**
     * The bit-reversal table hard-codes 10 bits (2^10 = 1024), so this size cannot change without
     * that table changing too; at 24 kHz one frame spans about 42.7 ms and one bin about 23.4 Hz.
     */
    private const val FFT_SIZE = 1024
    /**
     * Serves both as the index of the Nyquist bin and as the 50 % hop used by the overlap-add STFT
     * loops.
     */
    private const val HALF_FFT = FFT_SIZE / 2

    /**
     * Ten edges give nine bands, spaced roughly logarithmically; the band count derived from this
     * array must equal the length of every bandPowerNorm and gain array used by the timbre
     * matcher.
     */
    private val TIMBRE_BAND_EDGES_HZ = floatArrayOf(
        75f, 135f, 240f, 420f, 750f, 1350f, 2400f, 4200f, 7200f, 10800f
    )

    /**
     * Each entry is the natural log of a band's geometric centre; for example, the first band
     * gives sqrt(75·135) ≈ 100.6 Hz, whose log is about 4.61. The matcher interpolates its per-bin
     * gains on this log-frequency axis.
     */
    private val TIMBRE_BAND_CENTERS_LOG by lazy {
        FloatArray(TIMBRE_BAND_EDGES_HZ.size - 1) { i ->
            kotlin.math.ln(kotlin.math.sqrt(TIMBRE_BAND_EDGES_HZ[i] * TIMBRE_BAND_EDGES_HZ[i + 1]))
        }
    }

    /**
     * Periodic form (divides by N, not N−1): two copies offset by 512 samples sum to exactly 1 at
     * every point, which makes it suitable for 50 % overlap analysis.
     */
    private val HANN_PERIODIC_1024 by lazy {
        FloatArray(FFT_SIZE) { n ->
            (0.5 * (1.0 - cos(2.0 * PI * n / FFT_SIZE))).toFloat()
        }
    }

    /** sqrt(Hann) only for 512-hop OLA reconstruction. */
    private val ROOT_HANN_1024 by lazy {
        // Used for both analysis and synthesis, so the two windows multiply back into the periodic
        // Hann, whose 512-hop copies sum to 1; an unmodified spectrum therefore reconstructs to
        // the input. The coerceAtLeast guards sqrt against a tiny negative from rounding.
        FloatArray(FFT_SIZE) { n -> sqrt(HANN_PERIODIC_1024[n].coerceAtLeast(0f)) }
    }

    /**
     * Maps each index to its 10-bit reversal; for example, 1 (binary 0000000001) maps to 512 and 3
     * maps to 768.
     */
    private val BIT_REV_1024 by lazy {
        // Must equal log2(FFT_SIZE).
        val logLen = 10
        IntArray(FFT_SIZE) { i ->
            var r = 0
            var j = i
            repeat(logLen) {
                r = (r shl 1) or (j and 1)
                j = j ushr 1
            }
            r
        }
    }

    /**
     * Holds cos(2πk/1024) for k 0..511; each FFT stage picks entries at a stride so that one table
     * serves every butterfly length.
     */
    private val COS_TABLE_512 by lazy {
        FloatArray(HALF_FFT) { k -> cos(2.0 * PI * k / FFT_SIZE).toFloat() }
    }

    /**
     * Sine companion of the cosine table; the FFT negates it for the forward transform.
     */
    private val SIN_TABLE_512 by lazy {
        FloatArray(HALF_FFT) { k -> sin(2.0 * PI * k / FFT_SIZE).toFloat() }
    }

    /**
     * Moves the AudioDecoder call onto the IO dispatcher so that a caller on the main thread can
     * suspend on it; maxDurationSec is passed through unchanged.
     */
    suspend fun decodeUriToMono24k(
        context: Context,
        uri: Uri,
        maxDurationSec: Float = 45f
    ): DecodedAudioClip = withContext(Dispatchers.IO) {
        AudioDecoder.decodeUriToMono24k(context, uri, maxDurationSec)
    }

    /**
     * Parses a RIFF/WAVE file by hand, mixes all channels to mono, caps the length at
     * maxDurationSec of input, and sinc-resamples the result to 24 kHz. Every rejection throws
     * IllegalArgumentException.
     */
    fun readWavToMono24k(file: File, maxDurationSec: Float = 45f): DecodedAudioClip {
        // 44 bytes is the smallest canonical header: a 12-byte RIFF header, a 24-byte fmt chunk
        // and an 8-byte data chunk header.
        if (!file.exists() || file.length() < 44L) {
            throw IllegalArgumentException("无效或损坏的 WAV 音频文件")
        }
        val data = RandomAccessFile(file, "r").use { raf ->
            val maxBytes = minOf(raf.length(), 48L * 1024L * 1024L).toInt()
            val bytes = ByteArray(maxBytes)
            raf.readFully(bytes)
            bytes
        }
        // The RIFF and WAVE tags sit at offsets 0 and 8; the RIFF size field between them is not
        // checked.
        if (data.size < 44 || String(data, 0, 4) != "RIFF" || String(data, 8, 4) != "WAVE") {
            throw IllegalArgumentException("非标准 RIFF/WAVE 音频格式")
        }
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // The chunk walk starts right after the 12-byte RIFF header.
        var offset = 12
        // These defaults (PCM, mono, 24 kHz, 16-bit) apply when no fmt chunk appears before the
        // data chunk.
        var audioFormat = 1
        var channels = 1
        var inRate = TARGET_SAMPLE_RATE
        var bitsPerSample = 16
        var dataOffset = -1
        var dataSize = 0
        // Each pass needs 8 bytes for the chunk id and size; the scan stops at the data chunk or
        // at the first chunk that would run past the bytes read.
        while (offset + 8 <= data.size) {
            val chunkId = String(data, offset, 4)
            val chunkSize = buffer.getInt(offset + 4)
            // A size field at or above 2^31 reads as negative here and ends the walk.
            if (chunkSize < 0) break
            val body = offset + 8
            when (chunkId) {
                "fmt " -> if (offset + 24 <= data.size) {
                    // fmt fields sit at fixed offsets from the chunk start: format +8, channels
                    // +10, rate +12, bits +22. Format 3 means IEEE float; an extensible header
                    // (0xFFFE) names the real format at the start of its sub-format, body +24.
                    audioFormat = buffer.getShort(body).toInt() and 0xFFFF
                    if (audioFormat == 0xFFFE && chunkSize >= 26 && body + 26 <= data.size) audioFormat = buffer.getShort(body + 24).toInt() and 0xFFFF
                    // Out-of-range header values are clamped rather than rejected: channels to
                    // 1..8 and the rate to 4..192 kHz.
                    channels = buffer.getShort(offset + 10).toInt().coerceIn(1, 8)
                    inRate = buffer.getInt(offset + 12).coerceIn(4000, 192000)
                    // Any bit depth other than 8, 16, 24 or 32 is decoded as 16-bit.
                    bitsPerSample = buffer.getShort(offset + 22).toInt().let { if (it == 8 || it == 16 || it == 24 || it == 32) it else 16 }
                }
                "data" -> {
                    // Chunks after data are never visited, so a fmt chunk placed after the data
                    // chunk leaves the defaults in force.
                    dataOffset = body
                    // A data size larger than the bytes actually read is cut down to what is
                    // present.
                    dataSize = minOf(chunkSize, data.size - body)
                    break
                }
            }
            // Chunks with an odd size are followed by one pad byte; for example, a 17-byte chunk
            // moves the offset by 8 + 17 + 1 = 26. Computing in Long keeps a huge size from
            // wrapping.
            val next = offset.toLong() + 8L + chunkSize + (chunkSize and 1)
            if (next > data.size) break
            offset = next.toInt()
        }
        if (dataOffset < 0 || dataSize <= 0 || dataOffset >= data.size) {
            throw IllegalArgumentException("无效的 WAV 音频数据块")
        }
        // For example, 24-bit audio gives 3 bytes per sample, and stereo 16-bit gives a 4-byte
        // frame.
        val bytesPerSample = (bitsPerSample / 8).coerceAtLeast(1)
        val frameBytes = bytesPerSample * channels
        // The cap is counted in input frames, so it is a time limit: 44.1 kHz × 45 s = 1,984,500
        // frames. The duration itself is clamped to 0.5..300 s.
        val maxOutFrames = (inRate * maxDurationSec.coerceIn(0.5f, 300f)).toInt()
        // Only whole frames are decoded; a trailing partial frame is dropped.
        val availableFrames = (minOf(data.size - dataOffset, dataSize) / frameBytes).coerceAtMost(maxOutFrames)
        if (availableFrames <= 0) throw IllegalArgumentException("WAV 音频不包含有效采样帧")
        val mono = FloatArray(availableFrames)
        var p = dataOffset
        for (frame in 0 until availableFrames) {
            if (p + frameBytes > data.size) break
            var sum = 0f
            repeat(channels) {
                val s = when (bitsPerSample) {
                    // 8-bit WAV is unsigned with 128 as zero, so byte 0 maps to −1.0 and byte 255
                    // to 127/128 ≈ 0.992.
                    8 -> ((data[p].toInt() and 0xFF) - 128).toFloat() / 128f
                    24 -> {
                        // The top byte is left unmasked so that its sign carries into bits 24..31;
                        // bytes 00 00 80 give −8,388,608, which is −1.0.
                        val v = (data[p].toInt() and 0xFF) or ((data[p + 1].toInt() and 0xFF) shl 8) or (data[p + 2].toInt() shl 16)
                        v.toFloat() / 8_388_608f
                    }
                    // 32-bit data is read as IEEE float only when the format code is 3 (including
                    // 3 resolved from an extensible header); otherwise it is a signed integer
                    // scaled by 2^31.
                    32 -> if (audioFormat == 3) buffer.getFloat(p) else buffer.getInt(p).toFloat() / 2147483648f
                    else -> buffer.getShort(p).toFloat() / 32768f
                }
                // Non-finite float samples contribute 0, but they still count in the channel
                // average.
                sum += if (s.isFinite()) s else 0f
                p += bytesPerSample
            }
            // Averaging rather than summing keeps a full-scale stereo signal at full scale instead
            // of doubling it.
            mono[frame] = (sum / channels).coerceIn(-1f, 1f)
        }
        // resampleSinc returns its input unchanged when the file is already at 24 kHz.
        return DecodedAudioClip(
            resampleSinc(mono, inRate, TARGET_SAMPLE_RATE),
            TARGET_SAMPLE_RATE
        )
    }

    /**
     * Converts the seconds to sample indices and runs the slice through
     * sanitizeClonePromptSamples; for example, at 24 kHz a window of 1.2..3.5 s becomes samples
     * 28800 until 84000. The end index is forced at least one past the start, so the slice is
     * never empty.
     */
    fun cropAndNormalizeReference(
        samples: FloatArray,
        sampleRate: Int,
        startSec: Float,
        endSec: Float
    ): FloatArray {
        // An empty input is returned as the same array.
        if (samples.isEmpty()) return samples
        val startIdx = (startSec * sampleRate).roundToInt().coerceIn(0, samples.size - 1)
        val endIdx = (endSec * sampleRate).roundToInt().coerceIn(startIdx + 1, samples.size)
        return sanitizeClonePromptSamples(samples.copyOfRange(startIdx, endIdx), sampleRate)
    }

    /**
     * Picks a reference window of roughly minLenSec..maxLenSec from 80 ms frame RMS values. It
     * moves the start past a loud opening and prefers to end on a quiet pair of frames. The result
     * is (startSec, endSec) in seconds.
     */
    fun findSmartCleanWindow(
        samples: FloatArray,
        sampleRate: Int,
        minLenSec: Float = 2.4f,
        maxLenSec: Float = 4.2f
    ): Pair<Float, Float> {
        // The rate is floored at 1 so that a zero rate cannot divide by zero.
        val totalDur = samples.size.toFloat() / sampleRate.coerceAtLeast(1)
        // Clips of 1.8 s or less are returned whole.
        if (totalDur <= 1.8f) return 0f to totalDur
        val windowMs = 80
        // At 24 kHz one frame is 1920 samples; a trailing partial frame is ignored by the frame
        // count below.
        val hopSize = (sampleRate * (windowMs / 1000f)).toInt().coerceAtLeast(128)
        val frameCount = samples.size / hopSize
        if (frameCount < 10) return 0f to totalDur
        val rmsSeries = FloatArray(frameCount)
        // Starting the maximum at 1e-3 keeps the ratio thresholds below above zero in near-silent
        // clips.
        var maxRms = 1e-3f
        for (i in 0 until frameCount) {
            val offset = i * hopSize
            var sumSq = 0.0
            for (j in 0 until hopSize) {
                val s = samples[offset + j]
                sumSq += s * s
            }
            val rms = kotlin.math.sqrt(sumSq / hopSize).toFloat()
            rmsSeries[i] = rms
            if (rms > maxRms) maxRms = rms
        }

        // An 18 ms probe at each end (432 samples at 24 kHz), limited to a quarter of the clip.
        val edgeSamples = (sampleRate * 0.018f).toInt().coerceIn(32, samples.size / 4)
        val headRms = computeFrameRms(samples, 0, edgeSamples)
        val tailRms = computeFrameRms(samples, samples.size - edgeSamples, edgeSamples)
        val searchStart = 2
        val searchEnd = 12.coerceAtMost(frameCount - 1)
        var startFrame = 0
        // A head louder than 30 % of the loudest frame suggests the clip starts mid-sound. In that
        // case the start moves to the first quiet frame (< 15 %) among frames 2..12, which is
        // 0.16–0.96 s in; if none is quiet, the start stays at 0.
        if (headRms > maxRms * 0.30f) {
            for (i in searchStart..searchEnd) {
                if (rmsSeries[i] < maxRms * 0.15f) {
                    startFrame = i
                    break
                }
            }
        }
        // Start times fall on frame boundaries, for example frame 5 gives 0.4 s.
        val startSec = (startFrame * (windowMs / 1000f)).coerceAtLeast(0f)
        val remainingDur = totalDur - startSec
        // When what remains already fits in maxLenSec, it is kept whole if the tail is quiet or
        // the remainder is under 3.6 s; otherwise a quiet end point near the end is searched for.
        if (remainingDur <= maxLenSec) {
            if (tailRms <= maxRms * 0.25f || remainingDur < 3.6f) {
                return startSec to totalDur
            }
            val frameSec = windowMs / 1000f
            val tailTightenStartSec = startSec + 2.6f
            // End candidates begin 2.6 s after the start and stop four frames before the last,
            // away from the loud tail.
            val tailMinFrame = (tailTightenStartSec / frameSec).toInt().coerceIn(startFrame + 1, frameCount - 4)
            val endLimitFrame = frameCount - 4
            var bestTailEndFrame = -1
            var tailFloor = Float.MAX_VALUE
            // Scanning downward with a strict comparison, a tie keeps the later frame. Only blends
            // below 14 % of the maximum qualify.
            for (i in endLimitFrame downTo tailMinFrame) {
                val r0 = rmsSeries[i]
                val r1 = rmsSeries[(i + 1).coerceAtMost(frameCount - 1)]
                // The end frame is scored by a 55/45 blend of its RMS and the next frame's RMS, so
                // a dip that is only one frame wide scores worse than a sustained one.
                val localFloor = r0 * 0.55f + r1 * 0.45f
                if (localFloor < maxRms * 0.14f && localFloor < tailFloor) {
                    tailFloor = localFloor
                    bestTailEndFrame = i
                }
            }
            // A value of −1 means no frame qualified, so the clip runs to the end.
            if (bestTailEndFrame < tailMinFrame) return startSec to totalDur
            // The cut falls at the end of the chosen frame, with at least 2.4 s kept; for example,
            // frame 40 gives 41 × 0.08 = 3.28 s.
            return startSec to ((bestTailEndFrame + 1) * frameSec).coerceIn(startSec + 2.4f, totalDur)
        }

        // Longer remainders search frames between start + minLenSec and start + maxLenSec; with
        // start 0 and the defaults, that is about frames 30..52 at 24 kHz.
        val maxEndFrame = frameCount - 2
        val minEndFrame = ((startSec + minLenSec) / (windowMs / 1000f)).toInt().coerceIn(startFrame + 1, maxEndFrame)
        val maxEndFrameByLen = ((startSec + maxLenSec) / (windowMs / 1000f)).toInt().coerceIn(minEndFrame, maxEndFrame)
        var bestEndFrame = -1
        var minScore = Float.MAX_VALUE
        for (i in minEndFrame..maxEndFrameByLen) {
            val r0 = rmsSeries[i]
            val r1 = rmsSeries[(i + 1).coerceAtMost(frameCount - 1)]
            val localFloor = r0 * 0.55f + r1 * 0.45f
            // Both the frame and its successor must be quiet (under 13 % and 14 % of the maximum);
            // among the frames that qualify, the smallest blend wins.
            if (r0 < maxRms * 0.13f && r1 < maxRms * 0.14f) {
                if (localFloor < minScore) {
                    minScore = localFloor
                    bestEndFrame = i
                }
            }
        }
        if (bestEndFrame >= 0) {
            // The window is never shorter than 2.2 s, even if the quiet frame sits earlier.
            val endSec = ((bestEndFrame + 1) * (windowMs / 1000f)).coerceIn(startSec + 2.2f, totalDur)
            return startSec to endSec
        }

        // Second pass: up to 1 s past maxLenSec, the first quiet pair is taken rather than the
        // quietest.
        val lookahead = ((startSec + maxLenSec + 1.0f) / (windowMs / 1000f)).toInt().coerceIn(maxEndFrameByLen, maxEndFrame)
        for (i in (maxEndFrameByLen + 1)..lookahead) {
            val r0 = rmsSeries[i]
            val r1 = rmsSeries[(i + 1).coerceAtMost(frameCount - 1)]
            if (r0 < maxRms * 0.13f && r1 < maxRms * 0.14f) {
                val endSec = ((i + 1) * (windowMs / 1000f)).coerceIn(startSec + 2.2f, totalDur)
                return startSec to endSec
            }
        }

        // Last resort: the quietest blend in the primary range, with no threshold; a window is
        // always returned.
        var bestFallbackEndFrame = maxEndFrameByLen
        var fallbackFloor = Float.MAX_VALUE
        for (i in minEndFrame..maxEndFrameByLen) {
            val r0 = rmsSeries[i]
            val r1 = rmsSeries[(i + 1).coerceAtMost(frameCount - 1)]
            val localFloor = r0 * 0.55f + r1 * 0.45f
            if (localFloor < fallbackFloor) {
                fallbackFloor = localFloor
                bestFallbackEndFrame = i
            }
        }
        val fallbackEnd = ((bestFallbackEndFrame + 1) * (windowMs / 1000f)).coerceIn(startSec + 2.2f, totalDur)
        return startSec to fallbackEnd
    }

    /**
     * 背景噪声 / BGM 判定：按 40ms 帧 RMS 分布，若底部分位（P05）相对峰值（P90）过高、
     * 且仍明显低于中位数，则认为存在持续底噪。
     */
    fun detectBackgroundNoiseOrBgm(samples: FloatArray, sampleRate: Int): Boolean {
        // At 24 kHz a 40 ms frame is 960 samples.
        val windowMs = 40
        val hopSize = (sampleRate * (windowMs / 1000f)).toInt().coerceAtLeast(128)
        val frameCount = samples.size / hopSize
        if (frameCount < 25) return false
        val rmsAll = FloatList(frameCount)
        for (i in 0 until frameCount) {
            val rms = computeFrameRms(samples, i * hopSize, hopSize)
            // Frames at digital silence (≤ 1e-5) are left out so that zero padding cannot pull the
            // low percentile down.
            if (rms > 1e-5f) rmsAll.add(rms)
        }
        val rmsArr = rmsAll.toArray()
        if (rmsArr.size < 20) return false
        rmsArr.sort()
        // For example, with 100 kept frames the percentiles are the sorted values at indices 5, 50
        // and 90.
        val idxP05 = (rmsArr.size * 0.05f).toInt().coerceIn(0, rmsArr.size - 1)
        val idxP50 = rmsArr.size / 2
        val idxP90 = (rmsArr.size * 0.9f).toInt().coerceIn(0, rmsArr.size - 1)
        val floor = rmsArr[idxP05]
        val median = rmsArr[idxP50]
        val peak = rmsArr[idxP90]
        // Clips whose P90 or P05 level is under 0.01 are never flagged.
        if (peak < 0.01f || floor < 0.01f) return false
        val floorToPeak = floor / peak
        val floorLiftLikely = floor < median * 0.85f
        // Example: floor 0.02, median 0.06 and peak 0.2 give a ratio of 0.1 ≥ 0.088, and 0.02 <
        // 0.051, so the result is true. A steady signal whose floor is close to its median returns
        // false.
        return floorToPeak >= 0.088f && floorLiftLikely
    }

    /**
     * 降噪后补高频空气感：从原始音频提取高通高频细节，按降噪后各帧相对响度混合，
     * 静音帧不混入。
     */
    fun enhanceDenoisedWithHighBandAir(
        original24k: FloatArray,
        denoised24k: FloatArray,
        sampleRate: Int
    ): FloatArray {
        // The sampleRate check keeps the 8.2 kHz band below Nyquist; inputs shorter than 512
        // samples, or too short for four 10 ms frames, come back as the same array.
        if (sampleRate < 22000 || denoised24k.isEmpty()) return denoised24k
        val size = min(original24k.size, denoised24k.size)
        if (size < 512) return denoised24k

        // 高频细节提取：约 8.2kHz 一阶高通，串联两级。
        val dt = 1f / sampleRate
        // At 24 kHz this time constant gives a filter coefficient of about 0.318.
        val rc = 1.9409139e-5f
        val hpA = rc / (rc + dt)

        val hp1 = FloatArray(size)
        // Seeding the filter with the first input sample follows the usual start of this
        // difference equation.
        hp1[0] = original24k[0]
        for (i in 1 until size) {
            // First-order RC high-pass: y[i] = a·(y[i−1] + x[i] − x[i−1]).
            hp1[i] = hpA * (hp1[i - 1] + original24k[i] - original24k[i - 1])
        }
        val hp2 = FloatArray(size)
        // Cascading a second identical stage makes the roll-off below the cutoff about twice as
        // steep.
        hp2[0] = hp1[0]
        for (i in 1 until size) {
            hp2[i] = hpA * (hp2[i - 1] + hp1[i] - hp1[i - 1])
        }

        // 10 ms frames (240 samples at 24 kHz); the level of each frame of the denoised signal
        // decides how much high-band detail is mixed in.
        val frameSamples = (sampleRate * 0.010f).toInt().coerceAtLeast(64)
        val frameCount = size / frameSamples
        if (frameCount < 4) return denoised24k

        val frameRms = FloatArray(frameCount)
        // Starting the maximum at 1e-4 avoids dividing by zero on a silent input.
        var denoiseFrameMax = 1e-4f
        for (i in 0 until frameCount) {
            val rms = computeFrameRms(denoised24k, i * frameSamples, frameSamples)
            frameRms[i] = rms
            if (rms > denoiseFrameMax) denoiseFrameMax = rms
        }

        val enhanced = denoised24k.copyOf()
        val maxAirMixGain = 0.48f
        val silenceRatioGate = 0.08f
        for (i in 0 until frameCount) {
            val ratio = (frameRms[i] / denoiseFrameMax).coerceIn(0f, 1f)
            // Example: ratio 1 gives 0.48, and ratio 0.5 gives 0.48 × 0.5^1.6 ≈ 0.158. Frames
            // under 8 % of the loudest get nothing, so noise in pauses is not brought back.
            val gain = if (ratio < silenceRatioGate) 0f else maxAirMixGain * ratio.pow(1.6f)
            if (gain <= 1e-4f) continue
            val base = i * frameSamples
            for (j in 0 until frameSamples) {
                val idx = base + j
                // The ±0.96 clamp also applies to the denoised value in every frame that is
                // touched; samples past the last whole frame, or past the original's length, are
                // left as they were.
                enhanced[idx] = (enhanced[idx] + hp2[idx] * gain).coerceIn(-0.96f, 0.96f)
            }
        }
        return enhanced
    }

    /** 约 52Hz 一阶高通，去除超低频轰鸣。 */
    fun applySubRumbleHighPass52Hz(samples: FloatArray, sampleRate: Int): FloatArray {
        // Inputs under 32 samples are returned as the same array; otherwise a new array is built.
        // At 24 kHz the coefficient is about 0.987, which gives a cutoff near 52 Hz.
        if (samples.size < 32) return samples
        val dt = 1f / sampleRate
        val rc = 0.003060672f
        val alpha = rc / (rc + dt)
        val hp = FloatArray(samples.size)
        hp[0] = samples[0]
        for (i in 1 until samples.size) {
            hp[i] = alpha * (hp[i - 1] + samples[i] - samples[i - 1])
        }
        return hp
    }

    /** 等价于 52Hz 超低频高通。 */
    fun applyVocalHighPass85Hz(samples: FloatArray, sampleRate: Int): FloatArray =
        applySubRumbleHighPass52Hz(samples, sampleRate)

    /** 低幅 TPDF 底噪（固定种子，结果可复现），替代全零静音带。 */
    private fun buildStudioSilenceDither(sampleCount: Int): FloatArray {
        // A 48-bit linear congruential generator started from a fixed seed, so equal counts always
        // yield identical samples.
        val n = sampleCount.coerceAtLeast(0)
        val out = FloatArray(n)
        var s = 25214903917L
        fun nextUnit(): Float {
            s = (s * 25214903917L + 11L) and 0xFFFFFFFFFFFFL
            // Takes 16 bits from bits 24..39 of the state and scales them to 0..1.
            return ((s ushr 24).toInt() and 0xFFFF) / 65535f
        }
        val peak = 0.00084f
        for (i in 0 until n) {
            // The sum of two centred uniform values has a triangular distribution in −1..1; scaled
            // by the peak, each sample stays within ±0.00084.
            out[i] = (nextUnit() - 0.5f + (nextUnit() - 0.5f)) * peak
        }
        return out
    }

    /**
     * Detects the output of sanitizeClonePromptSamples by its tail. The last 72 ms must all be at
     * most 0.0016, at least half must be non-zero, and the peak must be at least 0.00015. The body
     * RMS must lie in the 0.080..0.145 band around the 0.105 target. The appended dither (peak
     * 0.00084) passes these tests, while a digital-zero tail fails the non-zero count.
     */
    private fun isAlreadySanitizedPrompt(samples: FloatArray, sampleRate: Int): Boolean {
        val tailProbe = (sampleRate * 0.072f).toInt()
        val minLen = sampleRate / 3 + tailProbe
        if (samples.size < minLen) return false
        val head = samples.size - tailProbe
        var mx = 0f
        var nonZero = 0
        for (i in head until samples.size) {
            val a = abs(samples[i])
            if (a > 0.0016f) return false
            if (a > 1e-6f) nonZero++
            if (a > mx) mx = a
        }
        val midProbe = (samples.size - (sampleRate * 0.075f).toInt()).coerceAtLeast(0)
        // A sample 75 ms from the end falls inside the 80 ms dither tail, so it must be quiet as
        // well.
        if (abs(samples[midProbe]) > 0.0016f) return false
        if (nonZero < tailProbe / 2 || mx < 0.00015f) return false
        // 尾部须为低幅非零底噪，且主体响度已处于归一化范围内。
        val analyzeLen = samples.size - (sampleRate * 0.080f).toInt().coerceAtMost(samples.size / 3)
        if (analyzeLen < sampleRate / 4) return false
        val rmsBody = computeFrameRms(samples, 0, analyzeLen)
        return rmsBody in 0.080f..0.145f
    }

    /**
     * Removes a tail that is digitally near zero (the last 140 ms at or below 1e-4) or a short
     * quiet tail (the last 32 ms at or below 0.0016), keeping 20 ms or 16 ms past the last active
     * sample. The Boolean reports whether the trimmed body is already within the normalised RMS
     * band. The caller skips its high-pass when it is.
     */
    private fun stripLegacyZeroOrShortTail(raw: FloatArray, sampleRate: Int): Pair<FloatArray, Boolean> {
        val zeroTailProbe = (sampleRate * 0.14f).toInt()
        if (raw.size >= zeroTailProbe + sampleRate / 3) {
            // indexOfLast on the index range returns −1 when no sample in the probe exceeds the
            // threshold; only that sign is used.
            val lastNonZero = (raw.size - zeroTailProbe until raw.size).indexOfLast { abs(raw[it]) > 0.0001f }
            if (lastNonZero < 0) {
                var end = raw.size - 1
                // Backing up stops at a quarter second, so at least that much audio is always
                // kept.
                while (end > sampleRate / 4 && abs(raw[end]) <= 0.0001f) end--
                val trimmed = raw.copyOfRange(0, minOf(end + (sampleRate * 0.02f).toInt(), raw.size))
                val rmsBody = computeFrameRms(trimmed, 0, trimmed.size)
                return trimmed to (rmsBody in 0.080f..0.145f)
            }
        }
        val shortTailProbe = (sampleRate * 0.032f).toInt()
        if (raw.size >= shortTailProbe + sampleRate / 3) {
            val lastActive = (raw.size - shortTailProbe until raw.size).indexOfLast { abs(raw[it]) > 0.0016f }
            if (lastActive < 0) {
                var end = raw.size - 1
                while (end > sampleRate / 4 && abs(raw[end]) <= 0.0016f) end--
                val trimmed = raw.copyOfRange(0, minOf(end + (sampleRate * 0.016f).toInt(), raw.size))
                val rmsBody = computeFrameRms(trimmed, 0, trimmed.size)
                return trimmed to (rmsBody in 0.080f..0.145f)
            }
        }
        return raw to false
    }

    /**
     * Cleans a reference prompt. It strips a stale tail, high-passes at 52 Hz, trims to the speech
     * region with margins, and shortens long internal pauses. It then normalises loudness to RMS
     * 0.105 with a soft limiter, fades the edges, and appends 80 ms of dither. Inputs under a
     * quarter second are returned unchanged. An input that already looks processed is returned
     * unchanged too, so a second pass does not stack another dither tail.
     */
    fun sanitizeClonePromptSamples(raw: FloatArray, sampleRate: Int): FloatArray {
        if (raw.size < sampleRate / 4) return raw
        if (isAlreadySanitizedPrompt(raw, sampleRate)) return raw
        var samples = raw
        val (stripped, alreadyStudioTail) = stripLegacyZeroOrShortTail(raw, sampleRate)
        samples = stripped
        // The high-pass is skipped when the stripped body already sits in the normalised band, so
        // audio that was processed before is not filtered twice.
        if (!alreadyStudioTail) {
            samples = applySubRumbleHighPass52Hz(samples, sampleRate)
        }
        val frameMs = 20
        // 20 ms frames, which is 480 samples at 24 kHz.
        val frameSamples = (sampleRate * (frameMs / 1000f)).toInt().coerceAtLeast(64)
        val frameCount = samples.size / frameSamples
        if (frameCount < 4) return samples

        val rmsSeries = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val rms = computeFrameRms(samples, i * frameSamples, frameSamples)
            rmsSeries[i] = rms
            if (rms > maxRms) maxRms = rms
        }

        // The speech gate is 2 % of the loudest frame, but never below 0.0045.
        val speechGate = (maxRms * 0.02f).coerceAtLeast(0.0045f)
        var firstSpeakingFrame = 0
        while (firstSpeakingFrame < frameCount && rmsSeries[firstSpeakingFrame] < speechGate) {
            firstSpeakingFrame++
        }
        // When every frame is below the gate, the whole clip counts as speech.
        if (firstSpeakingFrame >= frameCount) firstSpeakingFrame = 0

        var lastSpeakingFrame = frameCount - 1
        while (lastSpeakingFrame > firstSpeakingFrame && rmsSeries[lastSpeakingFrame] < speechGate) {
            lastSpeakingFrame--
        }

        val trailingSpeechTailSamples = (sampleRate * 0.056f).toInt()
        val leadingKeepSamples = (sampleRate * 0.048f).toInt()
        // Keeps 48 ms before the first speaking frame and 56 ms after the last; for example, first
        // frame 10 gives 4800 − 1152 = 3648.
        val speechStart = (firstSpeakingFrame * frameSamples - leadingKeepSamples).coerceAtLeast(0)
        val speechEnd = ((lastSpeakingFrame + 1) * frameSamples + trailingSpeechTailSamples)
            .coerceAtMost(samples.size)
        // A speech span under a third of a second falls back to the whole signal. Either branch
        // makes a fresh array, so the in-place gain and fades below never write into the caller's
        // array.
        val trimmed = if (speechEnd - speechStart >= sampleRate / 3) {
            samples.copyOfRange(speechStart, speechEnd)
        } else {
            samples.copyOf()
        }
        // With these settings, a pause of at least 720 ms (36 frames) is cut to 220 ms: 5 frames
        // from its start and 6 from its end.
        samples = compactInternalSilences(
            samples = trimmed,
            sampleRate = sampleRate,
            silenceRmsThreshold = (maxRms * 0.02f).coerceIn(0.0018f, 0.0055f),
            silencePeakThreshold = 0.014f,
            maxInternalPauseMs = 220,
            triggerPauseMs = 720
        )

        // 统一参考响度。
        val bodyRms = computeFrameRms(samples, 0, samples.size.coerceAtLeast(1))
        if (bodyRms > 1e-4f) {
            val targetRms = 0.105f
            // The gain is limited to 0.25..6; for example, a body RMS of 0.035 gives a gain of
            // 3.0.
            val gain = (targetRms / bodyRms).coerceIn(0.25f, 6f)
            for (i in samples.indices) {
                samples[i] *= gain
            }
            // Peaks pushed past 0.78 by the gain are bent toward 0.92 instead of being
            // hard-clipped.
            applySoftKneeLimiterInPlace(samples, knee = 0.78f, ceiling = 0.92f)
        }

        // Linear fades of 16 ms in and 18 ms out, each capped at a quarter of the length; the last
        // sample ends at exactly 0.
        val fadeIn = (sampleRate * 0.016f).toInt().coerceAtMost(samples.size / 4)
        val fadeOut = (sampleRate * 0.018f).toInt().coerceAtMost(samples.size / 4)
        for (i in 0 until fadeIn) {
            samples[i] *= i / fadeIn.toFloat()
        }
        for (i in 0 until fadeOut) {
            samples[samples.size - 1 - i] *= i / fadeOut.toFloat()
        }
        // 尾部追加 80ms 低幅 TPDF 底噪，保持连续噪声地板。
        val ditherSamples = (sampleRate * 0.08f).toInt()
        val dither = buildStudioSilenceDither(ditherSamples)
        return FloatArray(samples.size + dither.size).also { out ->
            samples.copyInto(out, 0)
            dither.copyInto(out, samples.size)
        }
    }

    /**
     * 主体（去掉末尾 200ms）用 WSOLA 调整语速，使总长对齐到每 token 9～10 个 hop 的整数倍；
     * 末尾留 160ms 以上静音并淡出。过短时仅补零对齐。
     */
    fun paceAndAlignPromptSamples(
        sanitizedSamples: FloatArray,
        sampleRate: Int,
        promptTokenCount: Int,
        hopLength: Int = 256
    ): FloatArray {
        // Fewer than four tokens, an empty input or a non-positive hop returns the input
        // unchanged.
        if (sanitizedSamples.isEmpty() || promptTokenCount < 4 || hopLength <= 0) return sanitizedSamples
        // The last 200 ms (4800 samples at 24 kHz) is held out of the stretch and is not copied
        // back; inputs no longer than 200 ms plus a quarter second are only zero-padded.
        val tailSamples = (sampleRate * 0.2f).toInt()
        val minBody = sampleRate / 4
        if (sanitizedSamples.size <= tailSamples + minBody) {
            return alignPromptSamplesToTokenMultiple(sanitizedSamples, promptTokenCount, hopLength)
        }
        // Example: 72000 samples at hop 256 give 281 + 1 = 282 hops; with 30 tokens that is 9.4,
        // which rounds to 9, so the target is 9 × 30 × 256 = 69120 samples.
        val hopsPerToken = ((sanitizedSamples.size / hopLength + 1).toFloat() / promptTokenCount)
            .roundToInt().coerceIn(9, 10)
        val targetLen = hopsPerToken * promptTokenCount * hopLength
        val bodyLen = (sanitizedSamples.size - tailSamples).coerceAtLeast(minBody)
        // Continuing the example, the body is 72000 − 4800 = 67200 and the room for it is 69120 −
        // 4800 = 64320, so the speed is about 1.045 and WSOLA shortens the body to about 64320
        // samples.
        val speed = (bodyLen.toFloat() / (targetLen - tailSamples).coerceAtLeast(minBody)).coerceIn(0.6f, 1.55f)
        val stretched = timeStretchWsola(sanitizedSamples.copyOfRange(0, bodyLen), sampleRate, speed)
        val out = FloatArray(targetLen)
        // At least 160 ms at the end stays zero; in the example, the 64320 copied samples leave
        // 4800 zeros.
        val copyLen = min(stretched.size, (targetLen - (sampleRate * 0.16f).toInt()).coerceAtLeast(1))
        stretched.copyInto(out, 0, 0, copyLen)
        // The fade ends exactly where the zero tail starts, so the prompt does not stop on a step.
        val fadeOut = (sampleRate * 0.016f).toInt().coerceAtMost(copyLen / 4)
        for (i in 0 until fadeOut) {
            out[copyLen - 1 - i] *= i / fadeOut.toFloat()
        }
        return out
    }

    /**
     * Pads with zeros up to a whole multiple of promptTokenCount × hopLength and never shortens.
     * Example: 10000 samples at hop 256 is 39 hops; with 8 tokens, (39 + 7) / 8 = 5, so the output
     * is 5 × 8 × 256 = 10240. The length is compared in whole hops, so a length up to hopLength −
     * 1 past a multiple is returned as is.
     */
    fun alignPromptSamplesToTokenMultiple(
        samples: FloatArray,
        promptTokenCount: Int,
        hopLength: Int = 256
    ): FloatArray {
        if (samples.isEmpty() || promptTokenCount < 4 || hopLength <= 0) return samples
        val audioFrames = samples.size / hopLength
        val targetTokens = (audioFrames + promptTokenCount - 1) / promptTokenCount
        val safeTargetTokens = targetTokens.coerceAtLeast(1)
        val targetSamples = safeTargetTokens * promptTokenCount * hopLength
        return if (targetSamples > samples.size) samples.copyOf(targetSamples) else samples
    }

    /**
     * Walks 20 ms frames and copies every non-silent frame. A silent run of at least
     * triggerPauseMs is replaced by its first keepHead and last keepTail frames, with a crossfade
     * at the join; shorter runs and the trailing partial frame are copied as they are. For
     * example, with the defaults 180/420, runs of 21 or more frames shrink to 9 frames.
     */
    private fun compactInternalSilences(
        samples: FloatArray,
        sampleRate: Int,
        silenceRmsThreshold: Float,
        silencePeakThreshold: Float = 0.015f,
        maxInternalPauseMs: Int = 180,
        triggerPauseMs: Int = 420
    ): FloatArray {
        val frameMs = 20
        val frameSamples = (sampleRate * (frameMs / 1000f)).toInt().coerceAtLeast(64)
        val frameCount = samples.size / frameSamples
        val maxPauseFrames = (maxInternalPauseMs / frameMs).coerceAtLeast(2)
        val triggerPauseFrames = (triggerPauseMs / frameMs).coerceAtLeast(maxPauseFrames + 1)
        // Clips that could not hold a full trigger-length pause plus four frames are returned as
        // the same array.
        if (frameCount <= triggerPauseFrames + 4) return samples

        val out = FloatList(samples.size)
        // The crossfade is 8 ms (192 samples at 24 kHz), limited to 16..frameSamples.
        val fadeSamples = (sampleRate * 0.008f).toInt().coerceIn(16, frameSamples)

        var frame = 0
        while (frame < frameCount) {
            if (!isTrueSilentFrame(frameSamples, samples, silenceRmsThreshold, silencePeakThreshold, frame)) {
                val base = frame * frameSamples
                for (i in 0 until frameSamples) out.add(samples[base + i])
                frame++
                continue
            }
            val start = frame
            while (frame < frameCount &&
                isTrueSilentFrame(frameSamples, samples, silenceRmsThreshold, silencePeakThreshold, frame)
            ) {
                frame++
            }
            val runFrames = frame - start
            if (runFrames >= triggerPauseFrames) {
                val keepHead = (maxPauseFrames / 2).coerceAtLeast(1)
                val keepTail = (maxPauseFrames - keepHead).coerceAtLeast(1)
                val segStart = start * frameSamples
                val headSamples = keepHead * frameSamples
                val tailSamples = keepTail * frameSamples
                // The kept tail is the silence just before speech resumes, so the sound that comes
                // back keeps its natural lead-in.
                val tailOffset = frame * frameSamples - tailSamples
                for (i in 0 until headSamples) out.add(samples[segStart + i])
                for (i in 0 until tailSamples) {
                    val sample = samples[tailOffset + i]
                    if (i < fadeSamples) {
                        val fadeIn = i / fadeSamples.toFloat()
                        // Blends from the samples that followed the kept head into the tail, so
                        // the splice point does not jump; these indices stay inside the silent run
                        // because it spans at least keepHead + keepTail + 1 frames.
                        val prevIdx = segStart + headSamples + i
                        if (prevIdx < samples.size) {
                            out.add(sample * fadeIn + samples[prevIdx] * (1f - fadeIn))
                        } else {
                            out.add(sample)
                        }
                    } else {
                        out.add(sample)
                    }
                }
            } else {
                val segLen = runFrames * frameSamples
                val segStart = start * frameSamples
                for (i in 0 until segLen) out.add(samples[segStart + i])
            }
        }
        val tailFrom = frameCount * frameSamples
        for (idx in tailFrom until samples.size) out.add(samples[idx])
        return out.toArray()
    }

    /**
     * A frame counts as silent only when both its RMS and its peak are under their thresholds, so
     * one click above the peak limit keeps a quiet frame intact.
     */
    private fun isTrueSilentFrame(
        frameSamples: Int,
        samples: FloatArray,
        silenceRmsThreshold: Float,
        silencePeakThreshold: Float,
        frame: Int
    ): Boolean {
        val sFrom = frame * frameSamples
        val sTo = sFrom + frameSamples
        var sum2 = 0.0
        var peak = 0f
        for (i in sFrom until sTo) {
            val s = samples[i]
            sum2 += s * s
            val a = abs(s)
            if (a > peak) peak = a
        }
        val rms = kotlin.math.sqrt(sum2 / frameSamples).toFloat()
        return rms < silenceRmsThreshold && peak < silencePeakThreshold
    }

    /**
     * Accumulates in Double for precision and does no bounds checking, so callers must keep start
     * + len within the array; len 0 gives NaN.
     */
    private fun computeFrameRms(samples: FloatArray, start: Int, len: Int): Float {
        var sum2 = 0.0
        for (i in 0 until len) {
            val s = samples[start + i]
            sum2 += s * s
        }
        return kotlin.math.sqrt(sum2 / len).toFloat()
    }

    /**
     * Describes a run of voiced frames: endWin is exclusive, and peakRms is the loudest frame in
     * the run.
     */
    private class VoicedIsland(
        val startWin: Int,
        val endWin: Int,
        val peakRms: Float,
    )

    /**
     * 双音节自配对样本中取单个音节：按 12ms 帧 RMS 找浊音岛。
     * 末岛峰值 >= 首岛峰值 * 0.45 时保留末岛（左侧留 3 帧余量并淡入），
     * 否则保留首岛（右侧多留 4 帧并淡出）。浊音岛不足两个时原样返回。
     */
    fun extractSingleSyllableFromSelfPair(samples: FloatArray, sampleRate: Int = TARGET_SAMPLE_RATE): FloatArray {
        /**
         * 12 ms frames, which is 288 samples at 24 kHz.
         */
        val hopSec = 0.012f
        val hopSz = (sampleRate * hopSec).toInt().coerceAtLeast(64)
        val frameCt = samples.size / hopSz
        if (frameCt < 8) return samples

        val rms = FloatArray(frameCt)
        var maxRms = 0f
        for (i in 0 until frameCt) {
            val r = computeFrameRms(samples, i * hopSz, hopSz)
            rms[i] = r
            if (r > maxRms) maxRms = r
        }
        /**
         * A near-silent input is returned unchanged.
         */
        if (maxRms < 0.005f) return samples

        // 浊音门限：峰值的 12%；单帧空洞视为连续
        val gate = maxRms * 0.12f
        val voiced = BooleanArray(frameCt) { rms[it] >= gate }
        /**
         * Only single-frame gaps are bridged; a gap of two frames still splits the islands.
         */
        for (i in 1 until frameCt - 1) if (!voiced[i] && voiced[i - 1] && voiced[i + 1]) voiced[i] = true

        val islands = ArrayList<VoicedIsland>(3)
        var i = 0
        while (i < frameCt) {
            if (!voiced[i]) {
                i++
                continue
            }
            var j = i + 1
            var p = rms[i]
            while (j < frameCt && voiced[j]) {
                if (rms[j] > p) p = rms[j]
                j++
            }
            // Islands shorter than two frames, or peaking under 18 % of the maximum, are treated
            // as noise.
            if (j - i >= 2 && p >= maxRms * 0.18f) islands.add(VoicedIsland(i, j, p))
            i = j
        }
        if (islands.size < 2) return samples

        val first = islands.first()
        val last = islands.last()
        /**
         * Example: first peak 0.2 and last peak 0.1; since 0.1 ≥ 0.09, the last island is kept.
         * Any island in between is dropped either way.
         */
        if (last.peakRms >= first.peakRms * 0.45f) {
            // The cut starts three frames before the last island but never before the end of the
            // first island.
            val s0 = ((last.startWin - 3).coerceAtLeast(first.endWin) * hopSz).coerceIn(0, samples.size - 1)
            val seg = samples.copyOfRange(s0, samples.size)
            // An 8 ms fade-in, capped at a sixth of the segment, hides the cut.
            val fadeN = (sampleRate * 0.008f).toInt().coerceAtMost(seg.size / 6)
            for (fi in 0 until fadeN) seg[fi] *= fi.toFloat() / fadeN
            return seg
        }
        /**
         * Keeps four frames past the end of the first island, and at least one sample.
         */
        val s1 = ((first.endWin + 4) * hopSz).coerceIn(1, samples.size)
        val seg = samples.copyOfRange(0, s1)
        val fadeN = (sampleRate * 0.01f).toInt().coerceAtMost(seg.size / 6)
        for (fi in 0 until fadeN) seg[seg.size - 1 - fi] *= fi.toFloat() / fadeN
        return seg
    }

    /** 生成端音频轻量裁边。 */
    fun trimGeneratedEdgeSilence(
        samples: FloatArray,
        sampleRate: Int,
        headKeepMs: Int = 12,
        tailKeepMs: Int = 35
    ): FloatArray {
        // 15 ms frames, which is 360 samples at 24 kHz.
        val frameMs = 15
        val frameSamples = (sampleRate * (frameMs / 1000f)).toInt().coerceAtLeast(64)
        val frameCount = samples.size / frameSamples
        if (frameCount < 6) return samples
        val rms = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val r = computeFrameRms(samples, i * frameSamples, frameSamples)
            rms[i] = r
            if (r > maxRms) maxRms = r
        }
        // A clip that is essentially silent becomes 40 ms of zeros (960 samples at 24 kHz).
        if (maxRms < 0.002f) return FloatArray((sampleRate * 0.04f).toInt())
        // The edge threshold is 2 % of the loudest frame, kept within 0.0018..0.0068.
        val edgeThreshold = (maxRms * 0.02f).coerceIn(0.0018f, 0.0068f)
        var left = 0
        while (left < frameCount && rms[left] < edgeThreshold) left++
        if (left >= frameCount) return FloatArray((sampleRate * 0.04f).toInt())
        var right = frameCount - 1
        while (right > left && rms[right] < edgeThreshold) right--

        // 从右侧剔除孤立的短弱音团（≤4 帧、峰值低于 28%、与前文间隔 ≥12 帧）。
        val minTailBreath = 12
        // Each pass finds the cluster of loud frames ending at rr (start s) and the gap before it
        // (back to loud frame e). A cluster of at most 4 frames (60 ms) is dropped when it follows
        // at least 12 quiet frames (180 ms) and peaks under 28 %; the scan then repeats from e.
        var rr = right
        while (rr > left + minTailBreath) {
            var peak = rms[rr]
            var s = rr
            while (s > left && rms[s - 1] >= edgeThreshold) {
                s--
                if (rms[s] > peak) peak = rms[s]
            }
            val len = rr - s + 1
            var e = s - 1
            while (e > left && rms[e] < edgeThreshold) e--
            val afterGap = s - 1 - e
            if (len <= 4 && afterGap >= minTailBreath && peak < maxRms * 0.28f) {
                rr = e
            } else {
                break
            }
        }
        right = rr

        // Defaults give 288 samples of lead at 24 kHz; the tail keep is raised to at least 36 ms,
        // so the default 35 becomes 36, which is 864 samples.
        val frontKeep = headKeepMs.coerceAtLeast(8) * sampleRate / 1000
        val backKeep = sampleRate * tailKeepMs.coerceAtLeast(36) / 1000
        val speechStart = (left * frameSamples - frontKeep).coerceAtLeast(0)
        val speechEndBase = ((right + 1) * frameSamples).coerceAtMost(samples.size)
        val speechEnd = (speechEndBase + backKeep).coerceAtMost(samples.size)
        // When the tail margin runs past the end of the input, the output keeps that full length
        // and the overflow stays zero.
        val outLen = speechEnd - speechStart + (speechEndBase + backKeep - speechEnd).coerceAtLeast(0)
        val out = FloatArray(outLen)
        val copyLen = speechEnd - speechStart
        samples.copyInto(out, 0, speechStart, speechStart + copyLen)

        // A 6 ms fade-in capped at a tenth of the output; the 10 ms fade-out is capped at the tail
        // margin, so it acts on the kept silence rather than on the speech.
        val fadeInSamples = (sampleRate * 0.006f).toInt().coerceAtMost(out.size / 10)
        val fadeOutSamples = (sampleRate * 0.010f).toInt().coerceAtMost(backKeep.coerceAtLeast(1))
        for (i in 0 until fadeInSamples) out[i] *= i / fadeInSamples.toFloat()
        for (i in 0 until fadeOutSamples) {
            val idx = out.size - 1 - i
            if (idx >= 0) out[idx] *= i / fadeOutSamples.toFloat()
        }
        return out
    }

    /**
     * 生成音频内部停顿压缩：仅处理真实静音岛。
     * 长停顿保留前后各一段，并做短 cross-fade。
     */
    fun compactGeneratedInternalPauses(
        samples: FloatArray,
        sampleRate: Int,
        maxPauseMs: Int = 190,
        triggerPauseMs: Int = 440
    ): FloatArray {
        // 20 ms frames; clips under 12 frames or with a peak frame RMS below 0.005 are returned
        // unchanged.
        val frameMs = 20
        val frameSamples = (sampleRate * (frameMs / 1000f)).toInt().coerceAtLeast(64)
        val frameCount = samples.size / frameSamples
        if (frameCount < 12) return samples

        var maxRms = 0f
        for (i in 0 until frameCount) {
            val rms = computeFrameRms(samples, i * frameSamples, frameSamples)
            if (rms > maxRms) maxRms = rms
        }
        if (maxRms < 0.005f) return samples

        // The trigger is at least 360 ms and the cap lies in 120 ms..trigger − 60 ms; raising the
        // trigger floor keeps that range non-empty, because coerceIn throws when its minimum
        // exceeds its maximum. Defaults give a 22-frame trigger and a 9-frame cap.
        val trigger = triggerPauseMs.coerceAtLeast(frameMs * 18)
        val cap = maxPauseMs.coerceIn(frameMs * 6, trigger - frameMs * 3)
        return compactInternalSilences(
            samples = samples,
            sampleRate = sampleRate,
            silenceRmsThreshold = (maxRms * 0.018f).coerceIn(0.0015f, 0.0045f),
            silencePeakThreshold = 0.014f,
            maxInternalPauseMs = cap,
            triggerPauseMs = trigger
        )
    }

    /** WSOLA 时域拉伸：在目标位置 ±6ms 内按归一化互相关搜索拼接点，变速不变调。 */
    fun timeStretchWsola(samples: FloatArray, sampleRate: Int, speedFactor: Float): FloatArray {
        // speedFactor above 1 shortens the audio; a factor within 2.5 % of 1 returns the input as
        // is.
        val ratio = speedFactor.coerceIn(0.45f, 2.6f)
        if (samples.isEmpty() || kotlin.math.abs(ratio - 1f) < 0.025f) return samples
        val sizeMs = 24
        // 窗长取偶数
        val winSz = ((sampleRate * (sizeMs / 1000f)).toInt() and 0x7FFFFFFE).coerceAtLeast(128)
        if (samples.size <= winSz * 2) return samples
        val halfWin = winSz / 2
        // The splice search spans ±6 ms (144 samples at 24 kHz) around the ideal position.
        val seekRange = (sampleRate * 0.006f).toInt().coerceAtLeast(32)
        // The output length is the input length divided by the speed; for example, 48000 samples
        // at 1.5× gives 32000.
        val rawOut = (samples.size / ratio).roundToInt().coerceAtLeast(winSz)
        val hann = FloatArray(winSz) { i -> (0.5 * (1.0 - cos(2.0 * PI * i / winSz))).toFloat() }
        // One extra window of room lets the last window be added without a bounds check.
        val tbuf = rawOut + winSz
        val acc = FloatArray(tbuf)
        val wsum = FloatArray(tbuf)
        var accPos = 0
        var f = 0
        var srcPrev = 0
        val lastStart = samples.size - winSz
        while (accPos + winSz <= tbuf && accPos < rawOut) {
            val srcStart = if (f == 0) 0 else {
                // tgtStart is where the source should be for this output window at the requested
                // speed; for example, ratio 1.5, halfWin 288 and f = 4 give 1728.
                val tgtStart = (f * halfWin * ratio).roundToInt().coerceIn(0, lastStart)
                // natStart is the source that naturally follows the previous window; that region
                // is what the new window will overlap, so candidates are matched against it.
                val natStart = (srcPrev + halfWin).coerceIn(0, lastStart)
                val lb = (tgtStart - seekRange).coerceAtLeast(0)
                val hi = (tgtStart + seekRange).coerceAtMost(lastStart)
                var bestP = tgtStart
                var bestC = -Float.MAX_VALUE
                var p = lb
                // The coarse search steps by 2 samples; the pass below then tests the two
                // neighbours of the best hit.
                while (p <= hi) {
                    val c = normalizedCrossCorrelation(samples, natStart, p, halfWin)
                    if (c > bestC) {
                        bestC = c
                        bestP = p
                    }
                    p += 2
                }
                var p2 = -1
                while (p2 <= 1) {
                    val cand = bestP + p2
                    if (cand in lb..hi) {
                        val c = normalizedCrossCorrelation(samples, natStart, cand, halfWin)
                        if (c > bestC) {
                            bestC = c
                            bestP = cand
                        }
                    }
                    p2 += 2
                }
                bestP
            }
            srcPrev = srcStart
            // Overlap-adds the windowed source and records the window weight at each output
            // position.
            for (i in 0 until winSz) {
                val h = hann[i]
                acc[accPos + i] += samples[srcStart + i] * h
                wsum[accPos + i] += h
            }
            accPos += halfWin
            f++
        }
        val outLen = minOf(rawOut, accPos + halfWin)
        val out = FloatArray(outLen)
        for (i in 0 until outLen) {
            val w = wsum[i]
            // Dividing by the summed weight removes any amplitude ripple from irregular splice
            // positions; where the weight is near zero (such as the very first sample, where the
            // Hann window is 0) the output is 0.
            out[i] = if (w > 1e-4f) (acc[i] / w).coerceIn(-0.98f, 0.98f) else 0f
        }
        return out
    }

    /** 隔点采样的互相关，仅按候选段能量归一。 */
    private fun normalizedCrossCorrelation(buf: FloatArray, posA: Int, posB: Int, len: Int): Float {
        // Uses every other sample to halve the cost. Only the candidate's energy is normalised
        // because the reference segment is the same for every candidate in one search, so leaving
        // it out does not change the ranking; the 1e-7 start avoids dividing by zero.
        var dot = 0f
        var energyB = 1e-7f
        var i = 0
        while (i < len) {
            val a = buf[posA + i]
            val b = buf[posB + i]
            dot += a * b
            energyB += b * b
            i += 2
        }
        return dot / sqrt(energyB)
    }

    /**
     * 计算音频波形渲染数据（Bar Heights）。
     * 按 [barCount] 个分箱取峰值并归一化。
     */
    fun computeWaveformBars(samples: FloatArray, barCount: Int = 64): List<Float> {
        // An empty input gives flat bars of 0.05.
        if (samples.isEmpty()) return List(barCount) { 0.05f }
        // binSize is at least 1, so with fewer samples than bars the later bars reuse the last
        // sample.
        val binSize = (samples.size.toFloat() / barCount).coerceAtLeast(1f)
        val raw = FloatArray(barCount)
        // Starting the maximum at 0.01 keeps very quiet clips from being drawn at full height; for
        // example, a peak of 0.005 draws at half height.
        var maxPeak = 0.01f
        for (i in 0 until barCount) {
            var start = (i * binSize).toInt().coerceIn(0, samples.size - 1)
            val end = ((i + 1) * binSize).toInt().coerceIn(start + 1, samples.size)
            var peak = 0f
            while (start < end) {
                val v = abs(samples[start])
                if (v > peak) peak = v
                start++
            }
            raw[i] = peak
            if (peak > maxPeak) maxPeak = peak
        }
        // The 0.06 floor keeps silent bins visible as short bars.
        return List(barCount) { i -> (raw[i] / maxPeak).coerceIn(0.06f, 1f) }
    }

    fun resampleSinc(input: FloatArray, fromRate: Int, toRate: Int): FloatArray {
        if (fromRate == toRate || input.isEmpty() || fromRate <= 0 || toRate <= 0) return input
        // Inputs under 16 samples use linear interpolation, which is shorter than the kernel.
        if (input.size < 16) return resampleLinear(input, fromRate, toRate)
        val ratio = fromRate.toDouble() / toRate
        // Example: 44100 samples from 44.1 kHz to 24 kHz (ratio 1.8375) give 24000 samples.
        val outLen = (input.size / ratio).toInt().coerceAtLeast(1)
        // The cutoff is a fraction of the input Nyquist: downsampling 44.1 → 24 kHz gives 0.544 ×
        // 0.94 ≈ 0.512, and upsampling gives 0.94.
        val cutoff = (min(1.0, toRate.toDouble() / fromRate) * 0.94).coerceIn(0.15, 0.96)
        // Lower cutoffs need longer kernels: 0.512 gives 23 taps per side (47 in total), and 0.94
        // gives the minimum of 12 (25 in total).
        val halfTaps = (12 / cutoff).toInt().coerceIn(12, 36)
        val taps = halfTaps * 2 + 1
        val tableSize = 128
        // 分数延迟表：Blackman 窗 sinc，逐行归一化
        val table = Array(tableSize + 1) { ti ->
            val frac = ti.toDouble() / tableSize
            val k = FloatArray(taps)
            var sum = 0.0
            for (j in 0 until taps) {
                // x is the distance in input samples from the output position (center + frac) to
                // input index base + j.
                val x = j - halfTaps - frac
                val t = x / halfTaps
                val kv = if (abs(t) >= 1.0) {
                    0.0
                } else {
                    val px = cutoff * PI * x
                    val sinc = if (abs(px) < 1e-8) 1.0 else sin(px) / px
                    sinc * (cos(PI * t) * 0.5 + 0.42 + cos(t * (2.0 * PI)) * 0.08)
                }
                k[j] = kv.toFloat()
                sum += kv
            }
            // Normalising each row to sum 1 gives exactly unit gain at DC for every fractional
            // offset, which also makes the missing cutoff scale factor in the sinc irrelevant.
            if (sum > 1e-9) {
                val inv = (1.0 / sum).toFloat()
                for (j in 0 until taps) k[j] *= inv
            }
            k
        }
        val out = FloatArray(outLen)
        val lastIdx = input.size - 1
        for (o in 0 until outLen) {
            val pos = o * ratio
            val center = pos.toInt()
            val frac = pos - center
            // Row tableSize (fraction 1.0) exists so that a fraction rounded up still finds a
            // kernel.
            val ti = (frac * tableSize).roundToInt().coerceIn(0, tableSize)
            val kernel = table[ti]
            var acc = 0f
            val base = center - halfTaps
            // Inside the input, taps are read directly; near the edges the indices are clamped,
            // repeating the first or last sample.
            if (base >= 0 && base + taps <= input.size) {
                for (j in 0 until taps) acc += input[base + j] * kernel[j]
            } else {
                for (j in 0 until taps) acc += input[(base + j).coerceIn(0, lastIdx)] * kernel[j]
            }
            out[o] = acc
        }
        return out
    }

    // 线性插值重采样
    fun resampleLinear(input: FloatArray, fromRate: Int, toRate: Int): FloatArray {
        // Upsampling example: 4 samples from 12 kHz to 24 kHz give 8 outputs at positions 0, 0.5,
        // 1, …; positions past the end repeat the last sample.
        if (fromRate == toRate || input.isEmpty()) return input
        val ratio = fromRate.toDouble() / toRate
        val outLen = (input.size / ratio).toInt().coerceAtLeast(1)
        val out = FloatArray(outLen)
        val lastIdx = input.size - 1
        for (o in 0 until outLen) {
            val pos = o * ratio
            val left = pos.toInt().coerceAtMost(lastIdx)
            val frac = (pos - left).toFloat()
            val l = input[left]
            val r = input[(left + 1).coerceAtMost(lastIdx)]
            out[o] = l + frac * (r - l)
        }
        return out
    }

    /** 超过 knee 的部分以 tanh 软压缩，渐近于 ceiling。 */
    fun applySoftKneeLimiterInPlace(samples: FloatArray, knee: Float = 0.78f, ceiling: Float = 0.94f) {
        val headroom = (ceiling - knee).coerceAtLeast(0.04f)
        for (i in samples.indices) {
            val s = samples[i]
            val a = abs(s)
            // Samples at or below the knee pass unchanged, and the sign is restored after shaping,
            // so quiet audio is untouched.
            if (a <= knee) continue
            val over = a - knee
            // The curve has slope 1 at the knee and approaches knee + headroom. With knee 0.78 and
            // ceiling 0.92, an input of 1.0 becomes about 0.908. When ceiling − knee < 0.04, the
            // limit is knee + 0.04 rather than ceiling.
            val soft = knee + headroom * tanh((over / headroom).toDouble()).toFloat()
            samples[i] = if (s >= 0f) soft else -soft
        }
    }

    /** 参考音色画像：有声帧平均功率谱在各频带的能量占比、有声 RMS、有声帧数与锚定基频。 */
    fun computeReferenceTimbreProfile(samples: FloatArray, sampleRate: Int = TARGET_SAMPLE_RATE): ReferenceTimbreProfile? {
        // Inputs under 2048 samples or below 16 kHz give null.
        if (samples.size < 2048 || sampleRate < 16000) return null
        val hop = 256
        // 1024-sample frames at hop 256 (75 % overlap); for example, 24000 samples give (24000 −
        // 1024) / 256 + 1 = 90 frames.
        val frameCount = (samples.size - FFT_SIZE) / hop + 1
        if (frameCount < 6) return null
        val frameRms = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val r = computeFrameRms(samples, i * hop, FFT_SIZE)
            frameRms[i] = r
            if (r > maxRms) maxRms = r
        }
        if (maxRms < 1e-4f) return null
        // Only frames above 12 % of the loudest frame count as voiced, for both the spectrum and
        // the level.
        val gate = maxRms * 0.12f
        val power = DoubleArray(HALF_FFT + 1)
        val re = FloatArray(FFT_SIZE)
        val im = FloatArray(FFT_SIZE)
        val window = HANN_PERIODIC_1024
        var sumSq = 0.0
        var voiced = 0
        for (i in 0 until frameCount) {
            val r = frameRms[i]
            if (r <= gate) continue
            voiced++
            sumSq += r.toDouble() * r
            val base = i * hop
            for (n in 0 until FFT_SIZE) {
                re[n] = samples[base + n] * window[n]
                // The imaginary part must be zeroed each frame because the FFT overwrites both
                // arrays in place.
                im[n] = 0f
            }
            fft1024InPlace(re, im, false)
            // For real input the upper half mirrors the lower half, so bins 0..512 hold all of the
            // power.
            for (k in 0..HALF_FFT) {
                val a = re[k].toDouble()
                val b = im[k].toDouble()
                power[k] += a * a + b * b
            }
        }
        if (voiced < 4) return null
        var total = 0.0
        for (k in 0..HALF_FFT) total += power[k]
        if (total <= 1e-12) return null
        val bandCount = TIMBRE_BAND_EDGES_HZ.size - 1
        val bands = FloatArray(bandCount)
        val binHz = sampleRate / FFT_SIZE.toFloat()
        for (b in 0 until bandCount) {
            // At 24 kHz (23.4375 Hz per bin) the first band covers bins 3..5. The bounds are
            // inclusive, and the next band also starts at bin 5, so an edge bin is counted in both
            // bands. DC is excluded by the floor of 1.
            val lo = (TIMBRE_BAND_EDGES_HZ[b] / binHz).toInt().coerceIn(1, HALF_FFT)
            val hi = (TIMBRE_BAND_EDGES_HZ[b + 1] / binHz).toInt().coerceIn(lo, HALF_FFT)
            var e = 0.0
            for (k in lo..hi) e += power[k]
            // Each band is a fraction of total power; because of the shared edges and the bins
            // outside 75 Hz..10.8 kHz, the fractions need not sum to 1. The 1e-12 floor keeps
            // later log ratios finite.
            bands[b] = (e / total).toFloat().coerceAtLeast(1e-12f)
        }
        val activeRms = sqrt(sumSq / voiced).toFloat()
        val anchorF0 = estimateSpeakerAnchorF0(samples, sampleRate)
        return ReferenceTimbreProfile(bands, activeRms, voiced, anchorF0)
    }

    /** 自相关基频轨迹（70～380Hz），只含有声且相关度足够的帧；含半周期（倍频）校正。 */
    fun estimateF0Track(samples: FloatArray, sampleRate: Int = TARGET_SAMPLE_RATE): FloatArray {
        // 40 ms windows at a 15 ms hop (960 and 360 samples at 24 kHz). The output holds one value
        // per accepted frame, so indices do not map to time.
        val winLen = (sampleRate * 0.04f).toInt().coerceAtLeast(256)
        val hop = (sampleRate * 0.015f).toInt().coerceAtLeast(128)
        if (samples.size < hop * 2 + winLen) return FloatArray(0)
        val frameCount = (samples.size - winLen) / hop + 1
        val rms = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val r = computeFrameRms(samples, i * hop, winLen)
            rms[i] = r
            if (r > maxRms) maxRms = r
        }
        if (maxRms < 0.01f) return FloatArray(0)
        // The voicing gate is 16 % of the loudest window, but never below 0.012.
        val gate = max(0.012f, maxRms * 0.16f)
        // At 24 kHz the lags span 63..342 samples, which is about 380 Hz down to 70 Hz.
        val minLag = (sampleRate / 380f).toInt().coerceAtLeast(16)
        val maxLag = (sampleRate / 70f).toInt().coerceAtMost(winLen - 8)
        if (maxLag <= minLag + 4) return FloatArray(0)
        val frame = FloatArray(winLen)
        val corr = FloatArray(maxLag + 1)
        val out = FloatList(frameCount)
        for (fi in 0 until frameCount) {
            if (rms[fi] < gate) continue
            val base = fi * hop
            var sum = 0f
            for (i in 0 until winLen) sum += samples[base + i]
            val mean = sum / winLen
            var energy = 0f
            var i = 0
            // Every sample is stored, but the energy uses only even indices, matching the stride
            // of the correlation sums below; a periodic frame therefore scores close to 1.
            while (i < winLen) {
                val v = samples[base + i] - mean
                frame[i] = v
                energy += v * v
                if (i + 1 < winLen) frame[i + 1] = samples[base + i + 1] - mean
                i += 2
            }
            if (energy <= 1e-7f) continue
            var bestCorr = -1f
            var bestLag = minLag
            for (lag in minLag..maxLag) {
                val n = winLen - lag
                var dot = 0f
                var e2 = 1e-7f
                var j = 0
                while (j < n) {
                    val a = frame[j]
                    val b = frame[j + lag]
                    dot += a * b
                    e2 += b * b
                    j += 2
                }
                val c = dot / sqrt(energy * e2)
                corr[lag] = c
                if (c > bestCorr) {
                    bestLag = lag
                    bestCorr = c
                }
            }
            // Windows whose best correlation is under 0.45 are treated as unvoiced and skipped.
            if (bestCorr < 0.45f) continue
            var lag = bestLag / 2
            // If half the lag correlates almost as well (at least 88 % of the best), the true
            // period is the shorter one. For example, a best lag of 240 (100 Hz) becomes 120 (200
            // Hz). corr is refilled for every lag in range each window, so the value read here is
            // current.
            if (lag < minLag || corr[lag] < bestCorr * 0.88f) lag = bestLag
            out.add(sampleRate / lag.toFloat())
        }
        return out.toArray()
    }

    /** 说话人锚定基频：F0 轨迹 P15～P78 区间中点，数据不足时取 135Hz。 */
    fun estimateSpeakerAnchorF0(refSamples: FloatArray, sampleRate: Int = TARGET_SAMPLE_RATE): Float {
        // Fewer than six voiced frames fall back to 135 Hz.
        val track = estimateF0Track(refSamples, sampleRate)
        if (track.size < 6) return 135f
        track.sort()
        val lo = (track.size * 0.15f).toInt().coerceIn(0, track.size - 1)
        val hi = (track.size * 0.78f).toInt().coerceIn(lo + 1, track.size)
        // Example: with 20 values, lo = 3 and hi = 15, so index 9 (the tenth lowest) is taken; the
        // result is clamped to 75..320 Hz.
        return track[(lo + hi) / 2].coerceIn(75f, 320f)
    }

    /**
     * Linear interpolation in which the first and last outputs equal the first and last inputs,
     * since the step is (n−1)/(m−1). An equal length returns a copy, so callers may modify the
     * result.
     */
    private fun resampleToExactLength(input: FloatArray, targetLen: Int): FloatArray {
        if (targetLen <= 0 || input.isEmpty()) return FloatArray(0)
        if (input.size == targetLen) return input.copyOf()
        if (targetLen == 1) return floatArrayOf(input[0])
        val out = FloatArray(targetLen)
        val step = (input.size - 1).toDouble() / (targetLen - 1)
        val lastIdx = input.size - 1
        for (i in 0 until targetLen) {
            val pos = i * step
            val left = pos.toInt().coerceIn(0, lastIdx)
            val l = input[left]
            out[i] = l + (input[(left + 1).coerceAtMost(lastIdx)] - l) * (pos - left).toFloat()
        }
        return out
    }

    /** 对数幅度谱包络：两遍 9 点滑动平均（等效 17 bin 支撑）。 */
    private fun smoothLogEnvelope17Bin(re: FloatArray, im: FloatArray, tmpPass1: FloatArray, outLogEnv: FloatArray) {
        // 1e-7 keeps ln away from zero magnitude; only bins 0..HALF_FFT are read.
        for (k in 0..HALF_FFT) {
            val a = re[k]
            val b = im[k]
            outLogEnv[k] = ln(sqrt(a * a + b * b) + 1e-7f)
        }
        val inv = 1f / 9
        // Two 9-point box passes form a triangular kernel 17 bins wide, about 400 Hz at 24 kHz;
        // indices are clamped at the ends, which repeats the edge bins.
        for (k in 0..HALF_FFT) {
            var s = 0f
            for (d in -4..4) s += outLogEnv[(k + d).coerceIn(0, HALF_FFT)]
            tmpPass1[k] = s * inv
        }
        for (k in 0..HALF_FFT) {
            var s = 0f
            for (d in -4..4) s += tmpPass1[(k + d).coerceIn(0, HALF_FFT)]
            outLogEnv[k] = s * inv
        }
    }

    /**
     * 保共振峰变调：WSOLA 变速后重采样回原长实现变调，再逐帧把频谱包络校正回原信号的包络。
     */
    fun pitchShiftFormantPreserving(seg: FloatArray, sampleRate: Int, semitones: Float): FloatArray {
        // Shifts under 0.45 semitones, and segments under 2048 samples, are returned as is.
        if (abs(semitones) < 0.45f || seg.size < 2048) return seg
        // Example: +3 semitones gives a ratio of about 1.189. The clamp keeps the ratio within
        // about −10.3..+8.7 semitones.
        val pitchRatio = 2.0.pow(semitones / 12.0).toFloat().coerceIn(0.55f, 1.65f)
        // Stretching by 1/ratio lengthens the audio by the ratio at unchanged pitch; squeezing it
        // back to the original length then raises the pitch by the ratio. The output always has
        // the input's length.
        val shifted = resampleToExactLength(timeStretchWsola(seg, sampleRate, 1f / pitchRatio), seg.size)
        val n = seg.size
        // A frame of zeros on each side means every real sample is covered by two overlapping
        // frames, so the window edges do not attenuate the start or the end.
        val paddedLen = n + 2 * FFT_SIZE
        val origPad = FloatArray(paddedLen)
        val shiftPad = FloatArray(paddedLen)
        seg.copyInto(origPad, FFT_SIZE)
        shifted.copyInto(shiftPad, FFT_SIZE, 0, n)
        val out = FloatArray(paddedLen)
        val reA = FloatArray(FFT_SIZE)
        val imA = FloatArray(FFT_SIZE)
        val reB = FloatArray(FFT_SIZE)
        val imB = FloatArray(FFT_SIZE)
        val envA = FloatArray(HALF_FFT + 1)
        val envB = FloatArray(HALF_FFT + 1)
        val tmp = FloatArray(HALF_FFT + 1)
        val window = ROOT_HANN_1024
        // Frames start every 512 samples, and the last one ends within the padded buffer.
        val frames = (n + FFT_SIZE) / HALF_FFT + 1
        for (f in 0 until frames) {
            val base = f * HALF_FFT
            for (i in 0 until FFT_SIZE) {
                val w = window[i]
                reA[i] = origPad[base + i] * w
                imA[i] = 0f
                reB[i] = shiftPad[base + i] * w
                imB[i] = 0f
            }
            fft1024InPlace(reA, imA, false)
            fft1024InPlace(reB, imB, false)
            smoothLogEnvelope17Bin(reA, imA, tmp, envA)
            smoothLogEnvelope17Bin(reB, imB, tmp, envB)
            // The per-bin correction restores the original envelope: the gain is exp(envA − envB),
            // limited to ±1.6 in natural log, about ±13.9 dB (×0.20..×4.95).
            val g0 = exp((envA[0] - envB[0]).coerceIn(-1.6f, 1.6f))
            val gN = exp((envA[HALF_FFT] - envB[HALF_FFT]).coerceIn(-1.6f, 1.6f))
            reB[0] *= g0
            imB[0] *= g0
            reB[HALF_FFT] *= gN
            imB[HALF_FFT] *= gN
            // Mirror bins get the same gain, so the spectrum stays conjugate-symmetric, the
            // inverse is real, and the imaginary part can be dropped.
            for (k in 1 until HALF_FFT) {
                val g = exp((envA[k] - envB[k]).coerceIn(-1.6f, 1.6f))
                reB[k] *= g
                imB[k] *= g
                val mirror = FFT_SIZE - k
                reB[mirror] *= g
                imB[mirror] *= g
            }
            fft1024InPlace(reB, imB, true)
            for (i in 0 until FFT_SIZE) {
                // Synthesis with the root-Hann window again makes the combined window Hann, which
                // at hop 512 reconstructs the spectrum at unity gain.
                out[base + i] += reB[i] * window[i]
            }
        }
        return out.copyOfRange(FFT_SIZE, FFT_SIZE + n)
    }

    /**
     * 克隆音高音区稳定：在较长静音中点切段，各段中位基频偏离参考超出 +1.5 / -1.3 半音时
     * 做保共振峰变调拉回。
     */
    fun stabilizeClonedPitchRegister(samples: FloatArray, refMedianF0Hz: Float, sampleRate: Int = TARGET_SAMPLE_RATE): FloatArray {
        // A reference F0 outside 70..340 Hz disables the correction.
        if (refMedianF0Hz !in 70f..340f) return samples
        val frameSamples = (sampleRate * 0.02f).toInt().coerceAtLeast(128)
        val frameCount = samples.size / frameSamples
        if (frameCount < 10) return samples
        val rms = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val r = computeFrameRms(samples, i * frameSamples, frameSamples)
            rms[i] = r
            if (r > maxRms) maxRms = r
        }
        if (maxRms < 0.008f) return samples
        // The silence gate is 5.5 % of the loudest 20 ms frame, but at least 0.005.
        val silenceGate = max(0.005f, maxRms * 0.055f)
        // 切点间隔至少 250ms
        val cuts = ArrayList<Int>(6)
        cuts.add(0)
        val minSegSamples = (sampleRate * 0.25f).toInt()
        var i = 0
        while (i < frameCount) {
            if (rms[i] >= silenceGate) {
                i++
                continue
            }
            var j = i + 1
            while (j < frameCount && rms[j] < silenceGate) j++
            if (j - i >= 6 && i > 5 && j < frameCount - 5) {
                val mid = (i + j) / 2 * frameSamples
                if (mid - cuts.last() >= minSegSamples) cuts.add(mid)
            }
            i = j
        }
        cuts.add(samples.size)
        var changed = false
        val parts = Array(cuts.size - 1) { k ->
            var seg = samples.copyOfRange(cuts[k], cuts[k + 1])
            val track = estimateF0Track(seg, sampleRate)
            if (track.size >= 4) {
                track.sort()
                // Offset = 12·log2(segment median / reference). Example: 180 Hz against 150 Hz
                // gives +3.16, so the correction is −(3.16 − 1.5) × 0.84 ≈ −1.39 semitones; 120 Hz
                // gives −3.86, so the correction is −(−3.86 + 1.3) × 0.8 ≈ +2.05.
                val offsetSemis = (ln((track[track.size / 2] / refMedianF0Hz).toDouble()) * 12.0 / ln(2.0)).toFloat()
                val correction = when {
                    offsetSemis > 1.5f -> -(offsetSemis - 1.5f) * 0.84f
                    offsetSemis < -1.3f -> -(offsetSemis + 1.3f) * 0.8f
                    else -> 0f
                }.coerceIn(-8.5f, 3.8f)
                // Corrections under 0.45 semitones are skipped, the same threshold below which
                // pitchShiftFormantPreserving does nothing.
                if (abs(correction) >= 0.45f) {
                    seg = pitchShiftFormantPreserving(seg, sampleRate, correction)
                    changed = true
                }
            }
            seg
        }
        // Pitch-shifted segments keep their length, so the joined output is as long as the input;
        // when nothing changed, the input array itself is returned.
        if (!changed) return samples
        var total = 0
        for (p in parts) total += p.size
        val out = FloatArray(total)
        var pos = 0
        for (p in parts) {
            p.copyInto(out, pos)
            pos += p.size
        }
        return out
    }

    /** 有声帧（高于峰值 12%）的均方根响度。 */
    private fun computeActiveSpeechRms(samples: FloatArray): Float {
        // Uses 1024-sample windows at a 512 hop; shorter inputs get a plain RMS over all samples.
        if (samples.size < FFT_SIZE) return computeFrameRms(samples, 0, samples.size.coerceAtLeast(1))
        val frameCount = (samples.size - FFT_SIZE) / HALF_FFT + 1
        val rms = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val r = computeFrameRms(samples, i * HALF_FFT, FFT_SIZE)
            rms[i] = r
            if (r > maxRms) maxRms = r
        }
        if (maxRms < 1e-4f) return 0f
        val gate = 0.12f * maxRms
        var sumSq = 0.0
        var count = 0
        for (i in 0 until frameCount) {
            val r = rms[i]
            if (r > gate) {
                val d = r.toDouble()
                sumSq += d * d
                count++
            }
        }
        // Voiced windows are those above 12 % of the loudest; the result is the RMS of their RMS
        // values.
        return if (count > 0) sqrt(sumSq / count).toFloat() else 0.5f * maxRms
    }

    /** 以 [centerSample] 为中心单窗自相关估计基频，不可靠时返回 0。 */
    private fun estimateSingleWindowF0(samples: FloatArray, centerSample: Int, sampleRate: Int): Float {
        // Same method as estimateF0Track, applied to one 40 ms window that is shifted to stay
        // inside the array. It returns 0 when the window is quiet (RMS under 0.012), flat, or
        // correlates under 0.42, and it applies the same half-lag rule.
        val winLen = (sampleRate * 0.04f).toInt().coerceAtLeast(256)
        if (samples.size < winLen + 16) return 0f
        val start = (centerSample - winLen / 2).coerceIn(0, samples.size - winLen)
        if (computeFrameRms(samples, start, winLen) < 0.012f) return 0f
        var sum = 0f
        for (i in 0 until winLen) sum += samples[start + i]
        val mean = sum / winLen
        var energy = 0f
        var i = 0
        while (i < winLen) {
            val v = samples[start + i] - mean
            energy += v * v
            // Energy is summed over even offsets to match the stride of the correlation sums.
            i += 2
        }
        if (energy <= 1e-7f) return 0f
        val minLag = (sampleRate / 380f).toInt().coerceAtLeast(16)
        val maxLag = (sampleRate / 70f).toInt().coerceAtMost(winLen - 8)
        val corr = FloatArray(maxLag + 1)
        var bestCorr = -1f
        var bestLag = minLag
        for (lag in minLag..maxLag) {
            val n = winLen - lag
            var dot = 0f
            var e2 = 1e-7f
            var j = 0
            while (j < n) {
                val idx = start + j
                val a = samples[idx] - mean
                val b = samples[idx + lag] - mean
                dot += a * b
                e2 += b * b
                j += 2
            }
            val c = dot / sqrt(energy * e2)
            corr[lag] = c
            if (c > bestCorr) {
                bestLag = lag
                bestCorr = c
            }
        }
        if (bestCorr < 0.42f) return 0f
        val half = bestLag / 2
        return sampleRate / (if (half >= minLag && corr[half] >= bestCorr * 0.88f) half else bestLag).toFloat()
    }

    /**
     * 快速 prompt 截取：按标点前汉字占比在累计能量曲线上估计对应帧，在附近找能量谷作为截止点，
     * 综合音高跨度、时长（接近 3.1s）与谷深打分。返回截取后的音频与对应文本，无合适位置时返回 null。
     */
    fun extractFastPromptByCommaValley(
        fullSanitizedSamples: FloatArray,
        fullCleanRefText: String,
        sampleRate: Int = TARGET_SAMPLE_RATE
    ): Pair<FloatArray, String>? {
        // Chooses a comma-like break in the transcript whose matching audio point is a quiet dip
        // between about 2.1 and 4.1 s. It returns that head of the audio, sanitized again,
        // together with the text up to the break.
        val sr = sampleRate.toFloat()
        // The body excludes the final 80 ms, the dither tail that sanitizeClonePromptSamples
        // appends.
        val bodyLen = fullSanitizedSamples.size - (sampleRate * 0.08f).toInt()
        if (bodyLen < (sampleRate * 4.1f).toInt()) return null
        // Trailing sentence marks are removed so that they neither count nor act as a break.
        val text = fullCleanRefText.trim().trimEnd('。', '！', '？', '.', '!', '?')
        // Progress through the text is measured in CJK Unified Ideographs (U+4E00..U+9FFF) only.
        val hanTotal = text.count { it in '\u4e00'..'\u9fff' }
        if (hanTotal < 10) return null
        val breakChars = setOf('，', ',', '。', '！', '？', '；')
        // Breaks within four characters of either end are ignored.
        val candidates = text.indices.filter { it in 4..(text.length - 4) && text[it] in breakChars }
        if (candidates.isEmpty()) return null
        val frameSamples = (sampleRate * 0.02f).toInt().coerceAtLeast(64)
        val frameCount = bodyLen / frameSamples
        // 180 frames of 20 ms is 3.6 s.
        if (frameCount < 180) return null
        val rms = FloatArray(frameCount)
        var maxRms = 0f
        for (i in 0 until frameCount) {
            val r = computeFrameRms(fullSanitizedSamples, i * frameSamples, frameSamples)
            rms[i] = r
            if (r > maxRms) maxRms = r
        }
        if (maxRms < 0.008f) return null
        val anchorF0 = estimateSpeakerAnchorF0(fullSanitizedSamples, sampleRate)
        val cumulative = FloatArray(frameCount)
        val gate = 0.045f * maxRms
        var total = 0f
        for (i in 0 until frameCount) {
            val r = rms[i]
            // The exponent 0.2 compresses the frame levels, so quieter voiced frames count nearly
            // as much as loud ones: r/max = 0.1 still adds 0.63. Frames under 4.5 % add nothing.
            total += if (r > gate) (r / maxRms).pow(0.2f) else 0f
            cumulative[i] = total
        }
        if (total <= 1e-4f) return null
        // The cut may end between frames 105 and 205, about 2.1–4.1 s; the bounds shrink for clips
        // near the minimum length.
        val minFrame = 105.coerceIn(20, frameCount - 10)
        val maxFrame = 205.coerceIn(minFrame + 5, frameCount - 5)
        val lastFrame = frameCount - 1
        var bestFrame = -1
        var bestCharIdx = -1
        var bestScore = Float.MAX_VALUE
        for (charIdx in candidates) {
            val hanBefore = text.substring(0, charIdx + 1).count { it in '\u4e00'..'\u9fff' }
            if (hanBefore < 6) continue
            val fraction = hanBefore.toFloat() / hanTotal
            var expected = 0
            // expected is the first frame where the weighted speech progress reaches the share of
            // characters before the break; for example, 12 of 30 characters means the frame where
            // 40 % has accumulated.
            while (expected < lastFrame && cumulative[expected] / total < fraction) expected++
            if (expected > maxFrame + 24 || expected < minFrame - 24) continue
            // The search runs from 26 frames before to 20 frames after the expected frame, clipped
            // to the window.
            val lo = (expected - 26).coerceAtLeast(minFrame)
            val hi = (expected + 20).coerceAtMost(maxFrame)
            if (lo > hi) continue
            var valleyFrame = lo
            var sum = 0f
            var bestCost = Float.MAX_VALUE
            var valleyFloor = Float.MAX_VALUE
            for (i in lo..hi) {
                sum += rms[i]
                val next = (i + 1).coerceAtMost(lastFrame)
                val floor = rms[i] * 0.55f + rms[next] * 0.45f
                // 偏离预估位置与高音（疑似句中上扬）都加罚
                val cost = floor + abs(i - expected) * 0.0007f * maxRms +
                    (if (estimateSingleWindowF0(fullSanitizedSamples, next * frameSamples, sampleRate) > 1.25f * anchorF0) gate else 0f)
                if (cost < bestCost) {
                    bestCost = cost
                    valleyFrame = i
                    valleyFloor = floor
                }
            }
            // The valley must be clearly quiet: at most 18 % of the maximum, or 78 % of the
            // window's mean RMS, whichever is larger.
            if (valleyFloor > max(0.18f * maxRms, 0.78f * (sum / (hi - lo + 1).coerceAtLeast(1)))) continue
            val head = fullSanitizedSamples.copyOfRange(0, (valleyFrame + 1) * frameSamples)
            val track = estimateF0Track(head, sampleRate)
            // Pitch spread is P15..P85 in semitones, with P15 floored at 50 Hz; fewer than 8 pitch
            // values assume a spread of 4.
            val spreadSemis = if (track.size >= 8) {
                track.sort()
                val p15 = track[(track.size * 0.15f).toInt()]
                val p85 = track[(track.size * 0.85f).toInt().coerceAtMost(track.size - 1)]
                (ln((p85 / p15.coerceAtLeast(50f)).toDouble()) * 12.0 / ln(2.0)).toFloat()
            } else {
                4f
            }
            // The lowest score wins. Example: a spread of 5, a 3.5 s head (0.4 × 0.6 = 0.24) and a
            // floor of 5 % of the maximum (0.1) give 5.34.
            val score = spreadSemis + abs(head.size / sr - 3.1f) * 0.6f + valleyFloor / maxRms * 2f
            if (score < bestScore) {
                bestScore = score
                bestCharIdx = charIdx
                bestFrame = valleyFrame
            }
        }
        if (bestFrame < 0 || bestCharIdx < 0) return null
        // The head is sanitized again, so it gets its own trim, normalisation, fades and dither
        // tail.
        val prompt = sanitizeClonePromptSamples(
            fullSanitizedSamples.copyOfRange(0, (bestFrame + 1) * frameSamples),
            sampleRate
        )
        val promptText = NovelTextSplitter.normalizeReferenceTranscript(text.substring(0, bestCharIdx + 1))
        // Returns null when the normalised prompt text is under five characters.
        return if (promptText.length >= 5) prompt to promptText else null
    }

    /**
     * 克隆音色匹配：按参考与生成音频的频带能量差得到各频带增益（dB），插值成逐 bin 增益做 STFT 滤波，
     * 再把有声响度对齐到参考。生成音频足够长时更新锚定增益，短音频沿用缓存。
     */
    fun matchClonedTimbreToReference(
        genSamples: FloatArray,
        refProfile: ReferenceTimbreProfile,
        sampleRate: Int = TARGET_SAMPLE_RATE,
        cachedAnchorGainsDb: FloatArray? = null,
        onUpdateAnchorGainsDb: ((FloatArray) -> Unit)? = null
    ): FloatArray {
        // Inputs under 2048 samples, or a profile with the wrong band count, come back unchanged.
        if (genSamples.size < 2048) return genSamples
        val edgeCount = TIMBRE_BAND_EDGES_HZ.size
        val bandCount = edgeCount - 1
        if (refProfile.bandPowerNorm.size != bandCount) return genSamples
        val hasCache = cachedAnchorGainsDb != null && cachedAnchorGainsDb.size == bandCount
        val gainsDb: FloatArray
        // Clips under 3 s reuse a valid cache directly and skip the profile analysis.
        if (hasCache && genSamples.size < sampleRate * 3) {
            gainsDb = cachedAnchorGainsDb!!
        } else {
            val genProfile = computeReferenceTimbreProfile(genSamples, sampleRate)
            if (genProfile != null && genProfile.bandPowerNorm.size == bandCount) {
                // Per-band gain is 10·log10(ref/gen), scaled by 0.58 in the inner bands and by
                // 0.45 in the first and last, then limited to ±2.8 dB. For example, a band with
                // twice the reference share gives 3.01 × 0.58 ≈ 1.75 dB.
                val raw = FloatArray(bandCount) { b ->
                    (log10((refProfile.bandPowerNorm[b] + 1e-14f) / (genProfile.bandPowerNorm[b] + 1e-14f)) * 10f *
                        (if (b != 0 && b != edgeCount - 2) 0.58f else 0.45f)).coerceIn(-2.8f, 2.8f)
                }
                // 相邻频带平滑
                val smoothed = FloatArray(bandCount)
                // The smoothing weights sum to 1 in every band, so a gain that is the same in all
                // bands passes through unchanged.
                smoothed[0] = raw[0] * 0.78f + raw[1] * 0.22f
                val lastBand = edgeCount - 2
                for (b in 1 until lastBand) {
                    smoothed[b] = raw[b - 1] * 0.22f + raw[b] * 0.56f + raw[b + 1] * 0.22f
                }
                smoothed[lastBand] = raw[edgeCount - 3] * 0.22f + raw[lastBand] * 0.78f
                // At least 150 voiced frames (at hop 256, about 1.6 s of voiced audio at 24 kHz)
                // may update the anchor: 78 % old cache with 22 % new as a moving average, or the
                // new gains outright when there is no cache. The callback gives the caller the
                // value to pass back as the cache next time.
                if (genProfile.voicedFrameCount >= 150) {
                    gainsDb = if (hasCache) {
                        FloatArray(bandCount) { cachedAnchorGainsDb!![it] * 0.78f + smoothed[it] * 0.22f }
                    } else {
                        smoothed
                    }
                    onUpdateAnchorGainsDb?.invoke(gainsDb)
                } else if (hasCache) {
                    gainsDb = cachedAnchorGainsDb!!
                } else {
                    // Confidence rises linearly from 16 voiced frames and is clamped to
                    // 0.22..0.82; for example, 83 frames give 0.5 of the measured gains.
                    val confidence = ((genProfile.voicedFrameCount - 16f) / 134f).coerceIn(0.22f, 0.82f)
                    gainsDb = FloatArray(bandCount) { smoothed[it] * confidence }
                }
            } else {
                // With no usable profile and no cache, there is nothing to apply.
                if (!hasCache) return genSamples
                gainsDb = cachedAnchorGainsDb!!
            }
        }

        val sr = sampleRate.toFloat()
        val binHz = sr / FFT_SIZE
        val binGain = FloatArray(HALF_FFT + 1)
        val centers = TIMBRE_BAND_CENTERS_LOG
        for (k in 0..HALF_FFT) {
            val hz = k * binHz
            val gDb: Float
            // Bins below 52 Hz keep unity gain.
            if (hz < 52f) {
                gDb = 0f
            } else {
                val logHz = ln(hz.coerceAtLeast(52f))
                if (logHz <= centers[0]) {
                    // Below the first band centre (about 100.6 Hz), band 0's gain is scaled by a
                    // factor that rises linearly with frequency from 0.4 at 52 Hz.
                    gDb = ((hz - 52f) / (TIMBRE_BAND_EDGES_HZ[1] - 52f)).coerceIn(0.4f, 1f) * gainsDb[0]
                } else {
                    val lastBand = edgeCount - 2
                    if (logHz < centers[lastBand]) {
                        var lo = 0
                        // Finds the pair of band centres around the bin; the gain is then
                        // interpolated linearly in dB against log frequency.
                        while (lo < edgeCount - 3 && logHz > centers[lo + 1]) lo++
                        val c0 = centers[lo]
                        val t = ((logHz - c0) / (centers[lo + 1] - c0)).coerceIn(0f, 1f)
                        val g0 = gainsDb[lo]
                        gDb = g0 + (gainsDb[lo + 1] - g0) * t
                    } else {
                        // 高频端逐渐收回
                        val t = ((11600f - hz) / 2800f).coerceIn(0f, 1f)
                        gDb = gainsDb[lastBand] * t
                    }
                }
            }
            // dB to linear amplitude; for example, +2 dB gives about 1.259.
            binGain[k] = 10.0.pow(gDb / 20.0).toFloat()
        }

        val n = genSamples.size
        val paddedLen = n + 2 * FFT_SIZE
        // Uses the same padding, root-Hann windows and 512 hop as pitchShiftFormantPreserving, so
        // the filter is applied without framing ripple.
        val padded = FloatArray(paddedLen)
        genSamples.copyInto(padded, FFT_SIZE)
        val ola = FloatArray(paddedLen)
        val re = FloatArray(FFT_SIZE)
        val im = FloatArray(FFT_SIZE)
        val window = ROOT_HANN_1024
        val frames = (n + FFT_SIZE) / HALF_FFT + 1
        for (f in 0 until frames) {
            val base = f * HALF_FFT
            for (i in 0 until FFT_SIZE) {
                re[i] = padded[base + i] * window[i]
                im[i] = 0f
            }
            fft1024InPlace(re, im, false)
            // DC and Nyquist have no mirror partner, so they are scaled separately.
            re[0] *= binGain[0]
            im[0] *= binGain[0]
            re[HALF_FFT] *= binGain[HALF_FFT]
            im[HALF_FFT] *= binGain[HALF_FFT]
            // Mirror bins share the gain to keep the inverse transform real.
            for (k in 1 until HALF_FFT) {
                val g = binGain[k]
                re[k] *= g
                im[k] *= g
                val mirror = FFT_SIZE - k
                re[mirror] *= g
                im[mirror] *= g
            }
            fft1024InPlace(re, im, true)
            for (i in 0 until FFT_SIZE) {
                ola[base + i] += re[i] * window[i]
            }
        }
        val out = ola.copyOfRange(FFT_SIZE, n + FFT_SIZE)
        val activeRms = computeActiveSpeechRms(out)
        // The target is the reference's voiced RMS held to 0.096..0.13. Example: voiced RMS 0.08
        // against a target of 0.11 needs 1.375; clips of 1.1 s or more get it, while shorter ones
        // are limited to 1.28.
        val targetRms = refProfile.activeRms.coerceIn(0.096f, 0.13f)
        if (activeRms > 1e-4f) {
            val gain = if (out.size < (sr * 1.1f).toInt()) {
                (targetRms / activeRms).coerceIn(0.75f, 1.28f)
            } else {
                (targetRms / activeRms).coerceIn(0.58f, 1.52f)
            }
            for (i in out.indices) out[i] *= gain
        }
        // The limiter catches peaks pushed up by the EQ and the loudness gain.
        applySoftKneeLimiterInPlace(out, 0.78f, 0.93f)
        return out
    }

    /** 1024 点原位基 2 FFT；invert 时为逆变换并除以 N。 */
    internal fun fft1024InPlace(re: FloatArray, im: FloatArray, invert: Boolean) {
        // Reorders the input into bit-reversed order; swapping only when i < j exchanges each pair
        // once. The arrays must hold at least 1024 entries, and only the first 1024 are used.
        val rev = BIT_REV_1024
        for (i in 0 until FFT_SIZE) {
            val j = rev[i]
            if (i < j) {
                val tr = re[i]
                re[i] = re[j]
                re[j] = tr
                val ti = im[i]
                im[i] = im[j]
                im[j] = ti
            }
        }
        val cosT = COS_TABLE_512
        val sinT = SIN_TABLE_512
        // Ten butterfly stages, with len doubling from 2 to 1024.
        var len = 2
        while (len <= FFT_SIZE) {
            val half = len ushr 1
            // Stride into the twiddle tables: the angle 2πk/len equals 2π(k·step)/1024. For
            // example, len 8 gives step 128, so k = 1 reads entry 128 (π/4).
            val step = FFT_SIZE / len
            var start = 0
            while (start < FFT_SIZE) {
                var k = 0
                var t = 0
                while (k < half) {
                    val wr = cosT[t]
                    // The forward transform uses e^(−iθ) and the inverse uses e^(+iθ).
                    val wi = if (invert) sinT[t] else -sinT[t]
                    val a = start + k
                    val b = a + half
                    val xr = re[b]
                    val xi = im[b]
                    // Complex product of the lower input and the twiddle, added to and subtracted
                    // from the upper input.
                    val tr = xr * wr - xi * wi
                    val ti = xr * wi + xi * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                    k++
                    t += step
                }
                start += len
            }
            len = len shl 1
        }
        if (invert) {
            // Scaling by 1/1024 makes a forward transform followed by the inverse return the
            // original data.
            val scale = 1f / FFT_SIZE
            for (i in 0 until FFT_SIZE) {
                re[i] *= scale
                im[i] *= scale
            }
        }
    }

    /** 播放前后处理：重采样变调、一阶低通分离的高低频暖色均衡、软限幅后转 16-bit PCM。 */
    fun applyPostDspToPcm16(samples: FloatArray, pitchSemitones: Float, warmthEq: Float): ShortArray {
        if (samples.isEmpty()) return ShortArray(0)
        // The copy also means the in-place EQ and limiting below never modify the caller's array.
        val clean = FloatArray(samples.size) { i ->
            val s = samples[i]
            if (s.isInfinite() || s.isNaN()) 0f else s
        }
        val processed = if (abs(pitchSemitones) >= 0.05f) {
            // Treating the data as if recorded at srcRate and converting it to 24 kHz changes
            // pitch and length together. For example, +2 semitones gives srcRate ≈ 26939, so the
            // output is about 11 % shorter and sounds 2 semitones higher. The 8000 Hz floor limits
            // downward shifts.
            val srcRate = (2.0.pow(pitchSemitones / 12.0) * TARGET_SAMPLE_RATE).roundToInt().coerceAtLeast(8000)
            resampleSinc(clean, srcRate, TARGET_SAMPLE_RATE)
        } else {
            clean
        }
        if (abs(warmthEq) >= 0.05f) {
            // With warmthEq = 1 the lows get 1.35× and the highs 0.72×; negative values tilt the
            // other way.
            val lowGain = 0.35f * warmthEq + 1f
            val highGain = 1f - warmthEq * 0.28f
            var lp = 0f
            for (i in processed.indices) {
                var x = processed[i]
                if (x.isInfinite() || x.isNaN()) x = 0f
                // One-pole low-pass with coefficient 0.14, a cutoff of about 576 Hz at 24 kHz; the
                // highs are the remainder x − lp, so with both gains at 1 the split sums back to
                // x.
                lp += 0.14f * (x - lp)
                processed[i] = lp * lowGain + (x - lp) * highGain
            }
        }
        applySoftKneeLimiterInPlace(processed, 0.8f, 0.95f)
        // Scaled by 32767 and truncated toward zero, so ±1.0 maps to ±32767.
        return ShortArray(processed.size) { i ->
            val s = processed[i]
            val safe = if (s.isInfinite() || s.isNaN()) 0f else s.coerceIn(-1f, 1f)
            (safe * 32767f).toInt().toShort()
        }
    }

    /** 流式播放收尾：stop 后等待播放头追上已写入帧数（最多约 2.2s），再留 85ms 余量。 */
    suspend fun drainStreamAudioTrack(
        track: AudioTrack,
        totalFramesWritten: Long,
        sampleRate: Int,
        shouldContinue: () -> Boolean = { true }
    ) {
        // Does nothing when no frames were written or the caller already wants to stop.
        if (totalFramesWritten <= 0L || !shouldContinue()) return
        // For a streaming track, stop() lets the already written audio finish playing, so the loop
        // below waits for the play head to reach the written count.
        runCatching { track.stop() }
        val rate = sampleRate.coerceAtLeast(8000).toLong()
        // The head position is a 32-bit counter; masking reads it as unsigned so that it stays
        // comparable with the Long frame count.
        val head = runCatching { track.playbackHeadPosition.toLong() and 0xFFFFFFFFL }.getOrDefault(0L)
        val pending = (totalFramesWritten - head).coerceIn(0L, rate * 3L)
        // The wait is the pending time plus 240 ms, limited to 100..2200 ms; for example, 1 s
        // pending at 24 kHz allows 1240 ms.
        val maxWaitMs = (pending * 1000L / rate + 240L).coerceIn(100L, 2200L)
        var waitedMs = 0L
        while (shouldContinue() && waitedMs < maxWaitMs) {
            val pos = runCatching { track.playbackHeadPosition.toLong() and 0xFFFFFFFFL }
                .getOrDefault(totalFramesWritten)
            if (pos >= totalFramesWritten) break
            delay(18L)
            // waitedMs counts polling sleeps, not measured wall time.
            waitedMs += 18L
        }
        if (!shouldContinue()) return
        delay(85L)
    }

    fun saveWavFile(file: File, samples: FloatArray, sampleRate: Int = TARGET_SAMPLE_RATE) {
        // Float to 16-bit at a 32767 scale, with non-finite samples written as silence and values
        // clamped to ±1.
        val int16Raw = ShortArray(samples.size) { i ->
            val s = samples[i]
            val safe = if (s.isInfinite() || s.isNaN()) 0f else s.coerceIn(-1f, 1f)
            (safe * Short.MAX_VALUE).toInt().toShort()
        }
        file.parentFile?.mkdirs()
        // Rates below 8000 are written as 8000 in the header.
        val wavBytes = encodeWavBytes(int16Raw, sampleRate.coerceAtLeast(8000))
        val parent = file.parentFile
        if (parent != null) {
            // Writes to a unique temp file in the same directory, syncs it and renames it over the
            // target, so a successful rename never leaves a half-written WAV visible. If the
            // rename fails, the target is written directly, and the finally block removes any
            // leftover temp file.
            val tmp = File(parent, "${file.name}.${System.nanoTime()}.tmp")
            try {
                FileOutputStream(tmp).use { fos ->
                    fos.write(wavBytes)
                    // Flushes the bytes to storage before the rename makes them visible.
                    fos.fd.sync()
                }
                if (!tmp.renameTo(file)) {
                    file.outputStream().use { it.write(wavBytes) }
                }
            } finally {
                if (tmp.exists()) runCatching { tmp.delete() }
            }
        } else {
            // A path with no parent directory is written in place with no temp file.
            file.outputStream().use { it.write(wavBytes) }
        }
    }

    /** 单声道 16-bit LE WAV 字节，[saveWavFile] 亦使用此编码。 */
    fun encodeWavBytes(pcm16: ShortArray, sampleRate: Int): ByteArray {
        // Mono 16-bit, so 2 bytes per frame.
        val byteRate = sampleRate * 2
        // The RIFF size field counts everything after its own 8-byte header: the data plus 36
        // header bytes.
        val totalAudioAndHeaderLen = pcm16.size * 2 + 36
        val bytes = ByteArray(pcm16.size * 2 + 44)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        bytes[0] = 'R'.code.toByte(); bytes[1] = 'I'.code.toByte(); bytes[2] = 'F'.code.toByte(); bytes[3] = 'F'.code.toByte()
        buffer.putInt(4, totalAudioAndHeaderLen)
        bytes[8] = 'W'.code.toByte(); bytes[9] = 'A'.code.toByte(); bytes[10] = 'V'.code.toByte(); bytes[11] = 'E'.code.toByte()
        bytes[12] = 'f'.code.toByte(); bytes[13] = 'm'.code.toByte(); bytes[14] = 't'.code.toByte(); bytes[15] = ' '.code.toByte()
        // A 16-byte fmt body with format 1 (integer PCM) and one channel.
        buffer.putInt(16, 16)
        buffer.putShort(20, 1.toShort())
        buffer.putShort(22, 1.toShort())
        buffer.putInt(24, sampleRate)
        buffer.putInt(28, byteRate)
        // Block align: 2 bytes per frame.
        buffer.putShort(32, 2.toShort())
        buffer.putShort(34, 16.toShort())
        bytes[36] = 'd'.code.toByte(); bytes[37] = 'a'.code.toByte(); bytes[38] = 't'.code.toByte(); bytes[39] = 'a'.code.toByte()
        buffer.putInt(40, pcm16.size * 2)

        var writeIdx = 44
        for (sample in pcm16) {
            // Low byte first, matching little-endian order.
            bytes[writeIdx] = sample.toInt().and(0xFF).toByte()
            bytes[writeIdx + 1] = sample.toInt().shr(8).and(0xFF).toByte()
            writeIdx += 2
        }
        return bytes
    }

    /** 可增长的 float 缓冲，避免装箱。 */
    private class FloatList(initialCapacity: Int) {
        /**
         * Only add changes the count, so the first size entries of the buffer are always the valid
         * data.
         */
        var size = 0
            private set
        /**
         * At least 1024 slots, so a capacity of 0 still works.
         */
        private var buf = FloatArray(initialCapacity.coerceAtLeast(1024))

        fun add(v: Float) {
            // Doubling the capacity keeps the average cost of add constant.
            if (size == buf.size) {
                buf = buf.copyOf(buf.size * 2)
            }
            buf[size++] = v
        }

        /**
         * Returns a trimmed copy; the internal buffer stays private to the list.
         */
        fun toArray(): FloatArray = buf.copyOf(size)
    }
}
