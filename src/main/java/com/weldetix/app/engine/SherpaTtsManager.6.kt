package com.weldetix.app.engine

import android.content.Context
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.weldetix.app.data.EngineArchitecture
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SherpaTtsManager(private val context: Context) {

    private val packManager = VoicePackManager(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Mengunci akses ke engine agar tidak dipakai bersamaan.
    private val engineMutex = Mutex()
    // Dispatcher khusus (1 thread) untuk sintesis dan pemrosesan engine.
    internal val synthDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    // Recognizer ASR — dibuat saat pertama kali dipakai.
    private var loadedAsr: OfflineRecognizer? = null

    private val _isPreviewPlaying = MutableStateFlow(false)
    // Track AudioTrack preview aktif — disimpan agar stopPreview() bisa berhentikan seketika.
    private var activeAudioTrack: AudioTrack? = null
    // Coroutine pipeline seamless aktif (producer+consumer) untuk preview & baca naskah.
    private var activePlaybackJob: Job? = null

    companion object

    /**
     * Playback pipeline (producer–consumer) mulai dari paragraf [startIndex]:
     * produser mensintesis di [synthDispatcher], konsumen memutar hasilnya.
     */
    fun playParagraphsSeamlessly(
        paragraphs: List<String>,
        startIndex: Int = 0,
        profileOverride: VoiceProfile? = null,
        onParagraphStarted: (Int) -> Unit = {},
        onFinished: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Any running pipeline and track are torn down first, so only one playback exists at a
        // time.
        stopPreview()
        // An empty list or an out-of-range start reports finished at once, and no job is launched.
        if (paragraphs.isEmpty() || startIndex !in paragraphs.indices) {
            onFinished()
            return
        }

        activePlaybackJob = scope.launch {
            _isPreviewPlaying.value = true
            // Capacity 48 limits how far synthesis can run ahead of playback; the producer
            // suspends once 48 slots are queued.
            val queue = Channel<SeamlessSlot>(capacity = 48)

            val producer = launch(synthDispatcher) {
                playbackProducer(profileOverride, startIndex, paragraphs, queue, onError)
            }

            var consumeError: Throwable? = null
            try {
                withContext(Dispatchers.IO) {
                    playbackConsumer(queue, this@SherpaTtsManager, onParagraphStarted)
                }
            } catch (e: Throwable) {
                consumeError = e
            }

            // The producer is cancelled once the consumer stops, so no synthesis continues for a
            // finished or failed run.
            producer.cancel()
            runCatching {
                activeAudioTrack?.stop()
                activeAudioTrack?.release()
            }
            activeAudioTrack = null
            _isPreviewPlaying.value = false
            // When stopPreview cancelled this job, withContext throws on entry, so onFinished runs
            // only when playback ends on its own or fails.
            withContext(Dispatchers.Main) { onFinished() }
            // The consumer's error is rethrown only after cleanup, so the track is released and
            // the flag cleared whatever the failure.
            consumeError?.let { throw it }
        }
    }

    /** Preview instan: putar satu blok teks dengan profil suara tertentu. */
    fun playPreviewText(
        text: String,
        profile: VoiceProfile,
        onError: (String) -> Unit = {}
    ) {
        playParagraphsSeamlessly(
            paragraphs = listOf(text),
            startIndex = 0,
            profileOverride = profile,
            onError = onError
        )
    }

    fun stopPreview() {
        // The flag is cleared before cancelling, and pause plus flush drops buffered audio instead
        // of letting it drain.
        _isPreviewPlaying.value = false
        activePlaybackJob?.cancel()
        activePlaybackJob = null
        runCatching {
            activeAudioTrack?.pause()
            activeAudioTrack?.flush()
            activeAudioTrack?.release()
        }
        activeAudioTrack = null
    }

    /**
     * Transkripsi sampel 24 kHz lewat Paraformer (di-resample ke 16 kHz).
     * Null kalau pack ASR belum terpasang atau hasilnya kosong. Wajib dipanggil di dalam [engineMutex].
     */
    private fun recognizeSamples16kLocked(samples24k: FloatArray): String? {
        if (!packManager.isPackInstalled("paraformer-zh-small")) {
            return null
        }
        val recognizer = loadedAsr ?: createParaformerRecognizer().also { loadedAsr = it }
        // Resampling 24000 to 16000 turns one second of 24000 samples into about 16000 samples.
        val samples16k = AudioProcessor.resampleSinc(samples24k, 24000, 16000)
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples16k, 16000)
            recognizer.decode(stream)
            val text = recognizer.getResult(stream).text.trim().ifEmpty { null }
            return text?.let {
                // Comma restoration reads pauses from the original 24 kHz samples, not the
                // resampled ones.
                NovelTextSplitter.restoreTranscriptCommasFromAudioPauses(it, samples24k, 24000)
            }
        } finally {
            // The stream is released even when decoding throws.
            stream.release()
        }
    }

    suspend fun transcribeReferenceAudioOffline(samples24k: FloatArray): String? =
        withContext(synthDispatcher) {
            // This early check returns null without waiting for the engine lock.
            if (!packManager.isPackInstalled("paraformer-zh-small")) {
                return@withContext null
            }
            engineMutex.withLock {
                recognizeSamples16kLocked(samples24k)
            }
        }

    suspend fun denoiseVocalSamples24k(samples24k: FloatArray): FloatArray =
        withContext(synthDispatcher) {
            engineMutex.withLock {
                denoiseVocalSamples24kLocked(samples24k)
            }
        }

    suspend fun purifySavedClonedVoice(
        profile: VoiceProfile,
        sliceStartSec: Float? = null,
        sliceEndSec: Float? = null,
        newRefText: String? = null
    ): VoiceProfile = withContext(Dispatchers.IO) {
        purifyClonedVoiceOnDisk(profile, sliceStartSec, sliceEndSec, newRefText)
    }

    private fun isCloneProfile(profile: VoiceProfile): Boolean =
        profile.sourceType == VoiceSourceType.CLONED ||
            VoicePackCatalog.findById(profile.packId)?.architecture == EngineArchitecture.ZIPVOICE_CLONE

    // Panjang ekor (ms) yang dipertahankan setelah klausa: lebih panjang di akhir paragraf
    // dan setelah tanda baca akhir kalimat.
    private fun computeClauseTailKeepMs(
        clause: String,
        isLastOfParagraph: Boolean,
        paragraphGapMs: Int,
        inAppDirectTrack: Boolean
    ): Int {
        if (isLastOfParagraph) {
            // For example, a gap of 0 gives 140, 100 gives 230, and 200 or more gives 280.
            return if (inAppDirectTrack) {
                (paragraphGapMs + 130).coerceIn(140, 280)
            } else {
                paragraphGapMs.coerceAtLeast(48)
            }
        }
        // In mid-paragraph, 165 ms is kept after sentence-ending punctuation and 105 ms otherwise.
        return if (NovelTextSplitter.endsWithSentencePunctuation(clause)) 165 else 105
    }
}
