/*
 * Captures mono 16-bit microphone audio into an in-memory little-endian PCM buffer and turns it
 * into a normalized float clip on request. start opens an AudioRecord and launches an IO
 * coroutine. That coroutine reads 1024-sample blocks, appends their bytes to the shared stream,
 * and publishes elapsed seconds and a loudness level through state flows. stop clears the
 * recording flag, cancels the job, releases the recorder and converts the collected bytes to
 * floats. Both the coroutine and stop use the byte stream, so every access locks on it; a second
 * start while recording does nothing.
 */
package com.weldetix.app.engine

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceSampleRecorder {
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    private val _recordedSeconds = MutableStateFlow(0f)
    val recordedSeconds: StateFlow<Float> = _recordedSeconds.asStateFlow()

    private var recorder: AudioRecord? = null
    private var recordJob: Job? = null
    /**
     * Holds two bytes per sample for the whole take and is reset at each start.
     */
    private val pcmStream = ByteArrayOutputStream()

    @SuppressLint("MissingPermission")
    fun start(scope: CoroutineScope) {
        if (_isRecording.value) return

        val sampleRate = AudioProcessor.TARGET_SAMPLE_RATE
        // getMinBufferSize returns a byte count or a negative error code; coerceAtLeast lifts
        // either to at least 4096 bytes, and the recorder is given twice that.
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        ).coerceAtLeast(4096)

        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize * 2,
        )

        // The recorder is released before throwing so a failed init does not hold on to the native
        // recorder.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            throw IllegalStateException("麦克风初始化失败，请检查录音权限")
        }

        synchronized(pcmStream) {
            pcmStream.reset()
        }
        recorder = audioRecord
        audioRecord.startRecording()
        _isRecording.value = true
        _recordedSeconds.value = 0f

        recordJob = scope.launch(Dispatchers.IO) {
            val buffer = ShortArray(1024)
            val byteBuffer = ByteBuffer.allocate(buffer.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            var totalSamples = 0L
            // The loop also ends once stop sets the flag to false, even before the cancellation is
            // seen.
            while (isActive && _isRecording.value) {
                val count = audioRecord.read(buffer, 0, buffer.size)
                if (count <= 0) continue

                var sumSquares = 0.0
                byteBuffer.clear()

                for (i in 0 until count) {
                    val sample = buffer[i]
                    byteBuffer.putShort(sample)

                    // Dividing by 32768 maps a sample into [-1, 1); the squares feed an RMS over
                    // this block only.
                    val normalized = sample / 32768.0
                    sumSquares += normalized * normalized
                }

                synchronized(pcmStream) {
                    pcmStream.write(byteBuffer.array(), 0, count * 2)
                }
                totalSamples += count
                _recordedSeconds.value = totalSamples.toFloat() / sampleRate

                val rms = sqrt(sumSquares / count).toFloat()
                // The 4.5 gain lifts quiet input: an RMS of 0.1 gives 0.45, and any RMS above
                // about 0.222 is clamped to 1.
                _level.value = (rms * 4.5f).coerceIn(0f, 1f)
                // Stop collecting after 20 seconds of audio
                if (_recordedSeconds.value >= 20f) {
                    // After the break the coroutine ends, but isRecording stays true and the
                    // recorder stays open until stop is called.
                    break
                }
            }
        }
    }

    fun stop(): DecodedAudioClip? {
        _isRecording.value = false
        recordJob?.cancel()
        recordJob = null

        runCatching {
            recorder?.stop()
            recorder?.release()
        }
        recorder = null
        _level.value = 0f

        val bytes = synchronized(pcmStream) {
            pcmStream.toByteArray()
        }
        // Fewer than 24000 bytes, that is 12000 samples, gives null; the bytes stay in the stream
        // until the next start resets it.
        if (bytes.size < 24000) {
            return null
        }

        val shortBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val floats = FloatArray(bytes.size / 2)
        for (i in floats.indices) {
            // Each relative getShort advances two bytes, so index i reads sample i.
            floats[i] = (shortBuffer.short / 32768f).coerceIn(-1f, 1f)
        }
        return DecodedAudioClip(floats, AudioProcessor.TARGET_SAMPLE_RATE)
    }
}
