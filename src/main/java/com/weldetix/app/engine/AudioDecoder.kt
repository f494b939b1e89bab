/*
 * Turns a content Uri into a DecodedAudioClip of mono floats at AudioProcessor's target rate.
 * decodeUriToMono24k first checks the first 12 bytes for a RIFF/WAVE header. WAV data is copied to
 * a temp file in the cache dir and read by AudioProcessor. Any other data goes to
 * decodeWithMediaCodec, which feeds MediaExtractor samples to a MediaCodec decoder and converts
 * each output buffer to mono floats. It gathers those chunks until enough frames are held, then
 * joins, trims and resamples them. The temp file, the codec and the extractor are each released in
 * a finally block, also when decoding throws.
 */
package com.weldetix.app.engine

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.nio.ByteOrder

/**
 * Decodes a picked reference recording to mono 24 kHz floats. WAV goes through
 * [AudioProcessor.readWavToMono24k]; other formats through MediaExtractor and MediaCodec.
 * At most [maxDurationSec] seconds are kept.
 */
object AudioDecoder {

    /**
     * Cap on bytes copied into the temp WAV: 48 MiB, which is 50,331,648 bytes. The check runs
     * before each read, so the file can pass it by less than one 64 KiB buffer.
     */
    private const val WAV_COPY_LIMIT_BYTES = 48L * 1024L * 1024L
    /**
     * Wait for each dequeue call in microseconds, so 10 ms. After that the loop goes round again
     * instead of blocking.
     */
    private const val CODEC_TIMEOUT_US = 10_000L

    fun decodeUriToMono24k(context: Context, uri: Uri, maxDurationSec: Float): DecodedAudioClip {
        val resolver = context.contentResolver
        // Only 12 bytes are needed: "RIFF" at offsets 0 to 3 and "WAVE" at 8 to 11. The size field
        // between them is not checked.
        val header = ByteArray(12)
        // read may return fewer bytes than asked for, so it loops until 12 are in or the stream
        // ends. A null stream from the resolver throws IllegalArgumentException.
        val headerLen = resolver.openInputStream(uri)?.use { input ->
            var n = 0
            while (n < header.size) {
                val r = input.read(header, n, header.size - n)
                if (r < 0) break
                n += r
            }
            n
        } ?: throw IllegalArgumentException("无法读取所选音频文件")
        // A stream shorter than 12 bytes is never taken as WAV and goes to MediaCodec.
        val isWav = headerLen == 12 &&
            String(header, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(header, 8, 4, Charsets.US_ASCII) == "WAVE"
        if (!isWav) return decodeWithMediaCodec(context, uri, maxDurationSec)

        // The WAV reader works on files, so the content is copied to a temp file first (no more
        // than the reader itself would read).
        val tmp = File.createTempFile("decode_", ".wav", context.cacheDir)
        try {
            resolver.openInputStream(uri)?.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var copied = 0L
                    while (copied < WAV_COPY_LIMIT_BYTES) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        copied += n
                    }
                }
            }
            // The return inside try still runs the finally. The temp file is therefore deleted
            // once the reader is done with it, and also when the reader throws.
            return AudioProcessor.readWavToMono24k(tmp, maxDurationSec)
        } finally {
            tmp.delete()
        }
    }

    private fun decodeWithMediaCodec(context: Context, uri: Uri, maxDurationSec: Float): DecodedAudioClip {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            // The first track whose MIME type starts with "audio/" is used. If there is none, an
            // IllegalArgumentException is thrown.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("所选文件中没有音频轨道")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            // These come from the container and are replaced when the decoder reports its own
            // output format. Until then 16-bit PCM is assumed.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            val chunks = ArrayList<FloatArray>()
            var frames = 0
            try {
                codec.configure(format, null, null, 0)
                codec.start()
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // Stops at end of stream or once enough frames are held. For example, 44,100 Hz ×
                // 30 s = 1,323,000 frames. The last chunk may overshoot and is trimmed below.
                while (!outputDone && frames < sampleRate * maxDurationSec) {
                    if (!inputDone) {
                        // Input is fed one buffer per round while the decoder has one free. A
                        // negative index means none was free within the timeout.
                        val inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                        if (inIndex >= 0) {
                            val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                            // A negative size means the track is used up. An empty buffer flagged
                            // END_OF_STREAM makes the decoder flush, and inputDone stops further
                            // feeding.
                            if (size < 0) {
                                codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // Other negative results, such as INFO_TRY_AGAIN_LATER, fall through and the
                    // loop tries again.
                    val outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                    // The new rate, channel count and encoding apply to all later buffers. This
                    // decoder-reported rate is the one handed to resampling.
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val outFormat = codec.outputFormat
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                        if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            pcmEncoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        }
                    } else if (outIndex >= 0) {
                        // Position and limit come from BufferInfo, so only the valid bytes are
                        // read, as little-endian samples.
                        val out = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        val interleaved = if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                            FloatArray(out.remaining() / 4).also { out.asFloatBuffer().get(it) }
                        } else {
                            val shorts = ShortArray(out.remaining() / 2).also { out.asShortBuffer().get(it) }
                            // Division by 32768 maps 16-bit samples to -1..1, so 16384 becomes 0.5
                            // and -32768 becomes -1.
                            FloatArray(shorts.size) { shorts[it] / 32768f }
                        }
                        // Channels are averaged into one.
                        val mono = FloatArray(interleaved.size / channels) { frame ->
                            var sum = 0f
                            for (c in 0 until channels) sum += interleaved[frame * channels + c]
                            (sum / channels).coerceIn(-1f, 1f)
                        }
                        chunks.add(mono)
                        frames += mono.size
                        // The buffer goes back to the codec only after its data has been copied
                        // out.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
            } finally {
                // stop can throw if the codec never started, for example when configure failed.
                // runCatching keeps that from skipping release.
                runCatching { codec.stop() }
                codec.release()
            }
            // Trims to exactly maxFrames, 1,323,000 in the example above. Chunks are copied in
            // order until the array is full.
            val maxFrames = (sampleRate * maxDurationSec).toInt()
            val all = FloatArray(frames.coerceAtMost(maxFrames))
            var pos = 0
            for (chunk in chunks) {
                val n = minOf(chunk.size, all.size - pos)
                if (n <= 0) break
                chunk.copyInto(all, pos, 0, n)
                pos += n
            }
            // If nothing was decoded, or maxDurationSec gives zero frames, this throws
            // IllegalArgumentException.
            if (all.isEmpty()) throw IllegalArgumentException("音频解码后没有有效采样")
            return DecodedAudioClip(
                AudioProcessor.resampleSinc(all, sampleRate, AudioProcessor.TARGET_SAMPLE_RATE),
                AudioProcessor.TARGET_SAMPLE_RATE
            )
        } finally {
            extractor.release()
        }
    }
}
