/*
 * Runs SherpaTtsManager's jobs end to end under Robolectric: WAV synthesis and its page cache,
 * streaming for system TTS, AudioTrack playback and preview, transcription, denoising, cloned and
 * multi-role voices, and URI decoding. Tests that need a model first lay out its pack files and
 * the .installed_ok marker that the loaders look for. Audio written to any AudioTrack is counted
 * into playedBytes by a listener that is added before each test and removed after it. Background
 * work is awaited by polling with waitUntil, which also idles the main looper. WAV results are
 * checked by reading their 44-byte header and PCM directly.
 */
package com.weldetix.app.engine

import android.app.Application
import android.content.ComponentCallbacks2
import android.media.AudioTrack
import android.net.Uri
import android.os.Looper
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** ShadowAudioTrack records byte writes only; the engine writes 16-bit shorts, passed on here as bytes. */
@Implements(AudioTrack::class)
class ShortPcmAudioTrackShadow : ShadowAudioTrack() {
    /**
     * Runs in place of AudioTrack's native short write. It packs the shorts from offset as
     * little-endian bytes, two per sample, and passes them to the byte path, which the listeners
     * observe. It converts the returned byte count back to samples: 1024 shorts become 2048 bytes,
     * and a return of 2048 reports 1024.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(data, offset, size)
        return native_write_byte(bytes.array(), 0, size * 2, format, isBlocking) / 2
    }
}

/** The engine's jobs, called directly (behind the licence gate), with the pack folders the loaders look for. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShortPcmAudioTrackShadow::class])
class SherpaTtsManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own database, pack manager
     * and engine.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db = VoiceDatabase(app)
    private val packs = VoicePackManager(app, db)
    private val tts = SherpaTtsManager(app, db, packs)
    /**
     * The count is atomic because it is updated by whichever thread writes the audio while the
     * test thread reads and resets it.
     */
    private val playedBytes = AtomicInteger()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> playedBytes.addAndGet(data.size) }

    /**
     * The listener list is static on ShadowAudioTrack, so it must be removed after each test or it
     * would keep counting in later tests.
     */
    @Before fun listen() = ShadowAudioTrack.addAudioDataListener(listener)
    @After fun unlisten() = ShadowAudioTrack.removeAudioDataListener(listener)

    /**
     * Parent folders are created for nested paths. The marker is written after every model file,
     * so a pack only looks installed once its files exist.
     */
    private fun install(packId: String, vararg files: Pair<String, String>) {
        val dir = packs.getPackDir(packId)
        files.forEach { (name, text) -> File(dir, name).apply { parentFile!!.mkdirs() }.writeText(text) }
        File(dir, ".installed_ok").writeText("ok")
    }

    /**
     * The engine's numSpeakers reads the text n_speakers=N from the start of the vits model file,
     * so this sets the number of speaker ids.
     */
    private fun installPreset(speakers: Int = 1) = install(
        "piper-xiaoya-medium",
        "vits-piper-zh_CN-xiao_ya-medium/zh_CN-xiao_ya-medium.onnx" to "n_speakers=$speakers",
        "vits-piper-zh_CN-xiao_ya-medium/tokens.txt" to "_ 0\n",
    )

    /**
     * Empty files are enough because model loading here only checks that each named file exists.
     */
    private fun installZipVoice() = install(
        "zipvoice-distill-int8",
        "sherpa-onnx-zipvoice-distill-int8-zh-en-emilia/encoder.int8.onnx" to "",
        "sherpa-onnx-zipvoice-distill-int8-zh-en-emilia/decoder.int8.onnx" to "",
        "sherpa-onnx-zipvoice-distill-int8-zh-en-emilia/tokens.txt" to "_ 0\n",
        "vocos_24khz.onnx" to "",
    )

    /**
     * The recognizer drops <blank> as a control symbol, so a transcript can only use the
     * characters 你, 好, 天, 气 and 真.
     */
    private fun installParaformer() = install(
        "paraformer-zh-small",
        "sherpa-onnx-paraformer-zh-small-2024-03-09/model.int8.onnx" to "",
        "sherpa-onnx-paraformer-zh-small-2024-03-09/tokens.txt" to "<blank> 0\n你 1\n好 2\n天 3\n气 4\n真 5\n",
    )

    /**
     * Assumes the canonical 44-byte header. For example, 44 + 44100 bytes give 22050 samples; an
     * odd trailing byte is dropped.
     */
    private fun pcmOf(wav: ByteArray): ShortArray =
        ShortArray((wav.size - 44) / 2).also { ByteBuffer.wrap(wav, 44, it.size * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

    /**
     * The sample-rate field sits at byte 24 of the canonical header.
     */
    private fun rateOf(wav: ByteArray) = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24)

    /** Harmonic bursts of [burstSec] with [gapSec] of silence between them, at 24 kHz. */
    private fun voiced(seconds: Float, burstSec: Float = 0.3f, gapSec: Float = 0.15f) = FloatArray((seconds * 24000).toInt()) { i ->
        val t = i / 24000f
        // With the defaults, each cycle is 0.45 s: for example, t = 0.35 s gives 0.35 % 0.45 ≥
        // 0.3, which falls in the gap and is silent. The tone is 160 Hz with half-strength 320 Hz,
        // so its peak stays below 0.45.
        if (t % (burstSec + gapSec) < burstSec) (0.3 * (sin(2 * PI * 160 * t) + 0.5 * sin(2 * PI * 320 * t))).toFloat() else 0f
    }

    /**
     * RMS over [from, to); an empty range divides by zero and gives NaN.
     */
    private fun rms(x: FloatArray, from: Int, to: Int) = sqrt((from until to).sumOf { x[it].toDouble() * x[it] } / (to - from))

    /**
     * Polls every 20 ms for up to 60 s. Idling the main looper on each round lets callbacks posted
     * there run, such as onFinished and state updates. A timeout fails through check with the name
     * of the awaited condition.
     */
    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun presetWavGrowsWithTextComesFromPageCacheAndClears() = runBlocking {
        installPreset()
        val short = tts.synthesizeToWavBytes("你好。")
        val long = tts.synthesizeToWavBytes("你好，今天的天气真不错，我们一起去公园散步吧。")
        assertEquals("RIFF", String(long, 0, 4))
        // 22050 Hz is the VITS model's output rate.
        assertEquals(22050, rateOf(long))
        // The long text has many more characters and pauses, so its audio is over three times
        // longer.
        assertTrue(long.size > 3 * short.size)

        // The second time it comes from the page cache (RAM, then disk): nothing is synthesized.
        tts._lastSynthLatencyMs.value = -1L
        assertArrayEquals(long, tts.synthesizeToWavBytes("你好，今天的天气真不错，我们一起去公园散步吧。"))
        val cacheDir = File(app.cacheDir, "tts_page_cache")
        // There are two files because two distinct texts were synthesized, and they are written in
        // the background.
        waitUntil("disk cache") { cacheDir.listFiles { f -> f.extension == "wav" }!!.size == 2 }
        // This drops the copies held in RAM, so the next lookup has to read the disk file.
        tts.onAppTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        val fromDisk = tts.synthesizeToWavBytes("你好，今天的天气真不错，我们一起去公园散步吧。")
        assertEquals(-1L, tts.lastSynthLatencyMs.value)
        // Durations are compared, as samples over each file's own rate, so the check holds even if
        // the disk copy is stored at another rate.
        assertEquals(pcmOf(long).size / 22050f, pcmOf(fromDisk).size / rateOf(fromDisk).toFloat(), 0.01f)

        tts.clearPageAudioCache()
        waitUntil("cache cleared") { cacheDir.listFiles { f -> f.extension == "wav" }!!.isEmpty() }
        assertEquals(0.0, tts.pageCacheSizeMb.value, 0.0)
        tts.synthesizeToWavBytes("你好。")
        // A non-negative latency proves the cleared cache forced a fresh synthesis.
        assertTrue(tts.lastSynthLatencyMs.value >= 0)
    }

    @Test fun streamForSystemTtsStreamsClausesAndStopsWhenAsked() = runBlocking {
        installPreset()
        val text = "第一句话在这里慢慢地说，第二句话也在这里。第三句话还在后面等着，第四句话就要结束了。第五句话再来一次，第六句也要读完。"
        var rate = 0
        val chunks = ArrayList<ShortArray>()
        // Returning true from onPcmChunk asks for more chunks.
        tts.streamForSystemTts(text, onStartSampleRate = { rate = it }, onPcmChunk = { chunks += it; true })
        assertEquals(22050, rate)
        assertTrue(chunks.size > 1)
        // The finished paragraph was cached whole: the WAV job returns exactly the streamed PCM.
        val streamed = ShortArray(chunks.sumOf { it.size }).also { out -> var p = 0; chunks.forEach { it.copyInto(out, p); p += it.size } }
        assertArrayEquals(streamed, pcmOf(tts.synthesizeToWavBytes(text)))

        var calls = 0
        // The added sentence avoids the cached paragraph. Returning false from the first chunk
        // must stop the stream, so exactly one call is expected.
        tts.streamForSystemTts(text + "这一句是新的。", onStartSampleRate = {}, onPcmChunk = { calls++; false })
        assertEquals(1, calls)
        var started = false
        // Cancellation is seen before anything starts, so onStartSampleRate is never called.
        tts.streamForSystemTts("另外一段话。", isCancelled = { true }, onStartSampleRate = { started = true }, onPcmChunk = { true })
        assertFalse(started)
    }

    @Test fun seamlessPlaybackAndPreviewPlayThroughAudioTrackAndStop() {
        installPreset()
        val started = CopyOnWriteArrayList<Int>()
        var finished = false
        // With startIndex = 1, paragraph 0 is skipped, and the indices reported are positions in
        // the full list.
        tts.playParagraphsSeamlessly(
            listOf("第一段。", "第二段的文字。", "第三段的文字在这里。"), startIndex = 1,
            onParagraphStarted = { started += it }, onFinished = { finished = true }, onError = { throw AssertionError(it) },
        )
        waitUntil("playback end") { finished }
        assertEquals(listOf(1, 2), started)
        // More than 22050 bytes is over 11025 samples, about half a second at 22050 Hz.
        assertTrue(playedBytes.get() > 22050)
        assertFalse(tts.isPreviewPlaying.value)

        playedBytes.set(0)
        tts.playPreviewText("这是一段试听的文字。", db.findVoiceById(VoiceDatabase.DEFAULT_BUILTIN_ID)!!)
        waitUntil("preview") { playedBytes.get() > 0 && !tts.isPreviewPlaying.value }

        // stopPreview when the second paragraph starts: its audio is never written and the rest never starts.
        started.clear()
        finished = false
        tts.playParagraphsSeamlessly(
            listOf("甲段落。", "乙段落。", "丙段落。", "丁段落。"),
            onParagraphStarted = { started += it; if (it == 1) tts.stopPreview() }, onFinished = { finished = true },
        )
        waitUntil("stop") { started.size == 2 }
        val bytesAtStop = playedBytes.get()
        // The pause gives the playback thread time to write any further audio; an unchanged count
        // shows that it stopped.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 1), started)
        assertEquals(bytesAtStop, playedBytes.get())
        assertFalse(finished)
        assertFalse(tts.isPreviewPlaying.value)
    }

    @Test fun transcribeNeedsTheParaformerPack() = runBlocking {
        val speech = voiced(3f)
        // Without the Paraformer pack, transcription returns null rather than failing.
        assertNull(tts.transcribeReferenceAudioOffline(speech))
        installParaformer()
        val text = tts.transcribeReferenceAudioOffline(speech)!!
        assertTrue(text, text.isNotBlank() && text.all { it in "你好天气真，。" })
        // Two seconds of silence at 24 kHz give an empty transcript, which comes back as null.
        assertNull(tts.transcribeReferenceAudioOffline(FloatArray(48000)))
    }

    @Test fun denoiseKeepsLengthAndLowersTheNoiseFloor() = runBlocking {
        // A fixed seed makes the noise, and so the result, reproducible.
        val rnd = Random(7)
        val noisy = voiced(3f, burstSec = 0.5f, gapSec = 0.5f).map { it + (rnd.nextFloat() - 0.5f) * 0.05f }.toFloatArray()
        val out = tts.denoiseVocalSamples24k(noisy)
        assertEquals(noisy.size, out.size)
        // With 0.5 s bursts and 0.5 s gaps, 0.6–0.9 s lies inside the first gap, away from its
        // edges. In samples, that is 14400 until 21600.
        val gap = (0.6f * 24000).toInt() until (0.9f * 24000).toInt()
        // Passing gap.last as the end leaves out the range's last sample. Denoising must at least
        // halve the RMS in the silent gap.
        assertTrue(rms(out, gap.first, gap.last) < 0.5 * rms(noisy, gap.first, gap.last))
    }

    @Test fun clonedVoicePlaysFromItsAnchorWithTheZipVoicePack() = runBlocking {
        installZipVoice()
        val anchor = File(app.cacheDir, "anchor.wav")
        // Three seconds of voiced audio at 24 kHz serve as the clone's reference clip.
        AudioProcessor.saveWavFile(anchor, voiced(3f), 24000)
        val clone = VoiceProfile(
            id = "clone_test", name = "克隆", categoryTag = "声音克隆", sourceType = VoiceSourceType.CLONED,
            packId = "zipvoice-distill-int8", refAudioPath = anchor.absolutePath, refText = "今天天气真不错。",
        )
        val errors = ArrayList<String>()
        tts.playPreviewText("这是克隆声音的试听。", clone) { errors += it }
        // Stops on the first reported error, or once audio was written and the preview has ended.
        waitUntil("clone preview") { errors.isNotEmpty() || (playedBytes.get() > 0 && !tts.isPreviewPlaying.value) }
        // Comparing with an empty list makes a failure show the error messages.
        assertEquals(emptyList<String>(), errors)
        assertTrue(playedBytes.get() > 0)
    }

    @Test fun multiRoleReadsDialogueWithTheDialogueVoice() = runBlocking {
        installPreset(speakers = 2)
        fun roles(narrator: Int, dialogue: Int) = VoiceProfile(
            id = "multi_${narrator}_$dialogue", name = "双人", categoryTag = "多角色", sourceType = VoiceSourceType.MULTI_ROLE,
            packId = "", narratorVoiceId = "preset:piper-xiaoya-medium:$narrator", dialogueVoiceId = "preset:piper-xiaoya-medium:$dialogue",
        )
        val text = "他抬起头说：“今天我们一起去吧。”然后转身离开了。"
        val mixed = pcmOf(tts.synthesizeToWavBytes(text, roles(0, 1)))
        val allNarrator = pcmOf(tts.synthesizeToWavBytes(text, roles(0, 0)))
        val allDialogue = pcmOf(tts.synthesizeToWavBytes(text, roles(1, 1)))
        // The speaker id changes only the pitch, not the duration, so all three renders have the
        // same length.
        assertEquals(allNarrator.size, mixed.size)
        // first throws NoSuchElementException if no sample differs, so both voices must be heard
        // in the mixed audio.
        val firstDiffNarrator = mixed.indices.first { mixed[it] != allNarrator[it] }
        val firstDiffDialogue = mixed.indices.first { mixed[it] != allDialogue[it] }
        // The narration opens with the narrator's voice, the quote follows in the dialogue voice.
        assertTrue(firstDiffDialogue < firstDiffNarrator)
        // Each sample matches one of the single-voice renders, so the voice switches between whole
        // segments and never blends.
        assertTrue(mixed.indices.none { mixed[it] != allNarrator[it] && mixed[it] != allDialogue[it] })
    }

    @Test fun audioDecoderDecodesAWavContentUri() = runBlocking {
        val pcm = ShortArray(16000 * 3) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }
        val uri = Uri.parse("content://com.weldetix.test/reference.wav")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(AudioProcessor.encodeWavBytes(pcm, 16000)) }
        // The third argument caps the clip's length: a 3 s input comes back as 2 s.
        val clip = AudioProcessor.decodeUriToMono24k(app, uri, 2f)
        assertEquals(24000, clip.sampleRate)
        assertEquals(2f, clip.durationSec, 0.01f)
        // After resampling to 24 kHz, the peak stays 8000/32768, about 0.244.
        assertEquals(8000 / 32768f, clip.samples.maxOrNull()!!, 0.01f)

        // 32-bit float in an extensible header (format 0xFFFE, sub-format 3), as ffmpeg writes it.
        val floats = ByteBuffer.allocate(68 + 4 * 16000).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(60 + 4 * 16000).put("WAVEfmt ".toByteArray()).putInt(40)
            .putShort(0xFFFE.toShort()).putShort(1).putInt(16000).putInt(64000).putShort(4).putShort(32)
            .putShort(22).putShort(32).putInt(4).putShort(3).put(ByteArray(14)).put("data".toByteArray()).putInt(4 * 16000)
        // The header above is 68 bytes: 12 for RIFF, 48 for the extensible fmt chunk and 8 for the
        // data header. That is why the RIFF size is 60 plus the data size. The data is one second
        // of 16 kHz mono floats.
        repeat(16000) { floats.putFloat((0.25 * sin(2 * PI * 440 * it / 16000)).toFloat()) }
        val floatUri = Uri.parse("content://com.weldetix.test/float.wav")
        shadowOf(app.contentResolver).registerInputStreamSupplier(floatUri) { ByteArrayInputStream(floats.array()) }
        // A 0.25 peak shows the samples were read as floats, not as integer PCM.
        assertEquals(0.25f, AudioProcessor.decodeUriToMono24k(app, floatUri, 2f).samples.maxOrNull()!!, 0.01f)
    }
}
