package com.weldetix.app.engine

import android.content.Context
import android.media.AudioTrack
import android.os.Build
import android.os.PerformanceHintManager
import android.os.PowerManager
import android.util.LruCache
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackManager
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SherpaTtsManager(
    private val context: Context,
    private val database: VoiceDatabase,
    private val packManager: VoicePackManager
) {
    companion object {
        private const val TAG = "SherpaTtsManager"
        private const val LOW_RAM_BUDGET_BYTES = 16 * 1024 * 1024
        private const val MID_RAM_BUDGET_BYTES = 28 * 1024 * 1024
        private const val DEFAULT_RAM_BUDGET_BYTES = 40 * 1024 * 1024
        private const val ADPF_TARGET_NS = 16_000_000L
    }

    private var activeAudioTrack: AudioTrack? = null
    private var activePlaybackJob: Job? = null
    private var cpuWakeLock: PowerManager.WakeLock? = null
    @Volatile private var estimatedSystemSpeakerFreeAtMs = 0L
    private var loadedDenoiser: OfflineSpeechDenoiser? = null

    /**
     * Every synthesis task runs on this one thread. Its factory raises the thread to urgent-audio
     * priority and, on API 31+, opens a performance hint session for that thread's own tid with a
     * 16 ms target. Both steps are wrapped in runCatching so that a failure still lets the worker
     * start.
     */
    private val synthExecutor = Executors.newSingleThreadExecutor { r ->
        Thread({
            runCatching {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= 31) {
                runCatching {
                    val pm = context.getSystemService(PerformanceHintManager::class.java)
                    // Written from the worker thread, which is why the field is @Volatile.
                    adpfHintSession = pm?.createHintSession(intArrayOf(android.os.Process.myTid()), ADPF_TARGET_NS)
                }
            }
            r.run()
        }, "YanKe-SynthWorker").apply { isDaemon = true }
    }
    private val synthDispatcher = synthExecutor.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val engineMutex = Mutex()
    private val paragraphSynthMutex = Mutex()
    /**
     * Access order (true) puts the least recently used engine first in iteration, which the trim
     * loop relies on. Every access goes through engineMutex.
     */
    private val loadedEngines = LinkedHashMap<String, LoadedEngineEntry>(2, 0.75f, true)
    private val refAudioCache = android.util.LruCache<String, DecodedAudioClip>(10)
    private val fastPromptCache = android.util.LruCache<String, FastPromptAnchor>(12)
    private val refTimbreCache = android.util.LruCache<String, ReferenceTimbreProfile>(16)
    private val anchorEqCache = java.util.concurrent.ConcurrentHashMap<String, FloatArray>()
    private val fastSubAnchorDir: File = File(context.filesDir, "fast_sub_anchors").apply { mkdirs() }
    /**
     * Cache budget comes from total RAM. For example, a 6 GB device gets 16 MiB, 8 GB gets 28 MiB
     * and 12 GB gets 40 MiB.
     */
    private val maxRamCacheBytes = database.getDeviceTotalRamGb().let { ramGb ->
        when {
            ramGb < 6.5 -> LOW_RAM_BUDGET_BYTES
            ramGb < 10.0 -> MID_RAM_BUDGET_BYTES
            else -> DEFAULT_RAM_BUDGET_BYTES
        }
    }
    // Sized in bytes so the budget above caps memory, not entry count.
    private val ramAudioCache = object : LruCache<String, CachedAudioItem>(maxRamCacheBytes) {
        override fun sizeOf(key: String, value: CachedAudioItem): Int = value.wavBytes.size
    }
    private val diskCacheDir: File = File(context.cacheDir, "tts_page_cache").apply { mkdirs() }
    private val inFlightParagraphs = ConcurrentHashMap<String, Deferred<CachedAudioItem>>()
    private var loadedAsr: OfflineRecognizer? = null
    private val activeLiveRequests = AtomicInteger(0)
    private val keepAwakeLock = Any()
    @Volatile private var adpfHintSession: PerformanceHintManager.Session? = null

    private val _isPreviewPlaying = MutableStateFlow(false)
    val isPreviewPlaying: StateFlow<Boolean> = _isPreviewPlaying.asStateFlow()

    private val _lastSynthLatencyMs = MutableStateFlow(0L)
    val lastSynthLatencyMs: StateFlow<Long> = _lastSynthLatencyMs.asStateFlow()

    private val _pageCacheSizeMb = MutableStateFlow(0.0)
    val pageCacheSizeMb: StateFlow<Double> = _pageCacheSizeMb.asStateFlow()

    init {
        packManager.onPackDeletedListener = { deletedPackId ->
            scope.launch {
                engineMutex.withLock {
                    // Releases the engine under the lock so it cannot be freed while another
                    // holder is using it.
                    loadedEngines.remove(deletedPackId)?.tts?.release()
                }
            }
        }
        scope.launch(Dispatchers.IO) {
            // Any .tmp files found at start-up are deleted before the cache is trimmed.
            diskCacheDir.listFiles()?.filter { it.isFile && it.extension == "tmp" }?.forEach {
                runCatching { it.delete() }
            }
            fastSubAnchorDir.listFiles()?.filter { it.isFile && it.extension == "tmp" }?.forEach {
                runCatching { it.delete() }
            }
            // Schema marker files: when missing, cached audio from an older format is wiped.
            val schemaFile = File(diskCacheDir, ".cache_schema_v23")
            // Only .wav files are wiped. If writing the marker fails, the wipe runs again on the
            // next start.
            if (!schemaFile.exists()) {
                diskCacheDir.listFiles()?.filter { it.isFile && it.extension == "wav" }?.forEach { it.delete() }
                runCatching { schemaFile.writeText("v23") }
            }
            val subSchemaFile = File(fastSubAnchorDir, ".sub_schema_v7")
            if (!subSchemaFile.exists()) {
                fastSubAnchorDir.listFiles()?.filter { it.isFile && it.name.startsWith("sub_") }?.forEach { it.delete() }
                runCatching { subSchemaFile.writeText("v7") }
            }
            trimDiskCacheIfNeeded()
        }
    }

    @Volatile private var cachedVipExpiredWav: ByteArray? = null
    @Volatile private var cachedVipExpiredPcm24k: ShortArray? = null

    fun getVipExpiredWavBytes(): ByteArray {
        return cachedVipExpiredWav ?: run {
            val raw = runCatching { context.assets.open("vip_expired_notice.wav").use { it.readBytes() } }.getOrNull()
            // Keeps the asset only if it has data past the 44-byte header. Otherwise it uses
            // 12,000 silent samples, which is 0.5 s at 24 kHz.
            val wav = if (raw != null && raw.size > 44) raw else AudioProcessor.encodeWavBytes(ShortArray(12_000), 24_000)
            cachedVipExpiredWav = wav
            wav
        }
    }

    fun getVipExpiredPcm24k(): ShortArray {
        return cachedVipExpiredPcm24k ?: run {
            val wavBytes = getVipExpiredWavBytes()
            // Skip the 44-byte WAV header; fall back to silence if there is no payload.
            val pcmBytes = if (wavBytes.size > 44) wavBytes.copyOfRange(44, wavBytes.size) else ByteArray(24_000)
            val shorts = ShortArray(pcmBytes.size / 2)
            // An odd trailing byte is dropped. The 24,000-byte fallback gives 12,000 samples.
            java.nio.ByteBuffer.wrap(pcmBytes, 0, shorts.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
            cachedVipExpiredPcm24k = shorts
            shorts
        }
    }

    fun beginLiveRequest() {
        activeLiveRequests.incrementAndGet()
    }

    fun endLiveRequest() {
        // Clamped at zero so that an extra end call cannot leave the counter negative and hide the
        // next live request.
        activeLiveRequests.updateAndGet { value -> (value - 1).coerceAtLeast(0) }
    }

    fun hasActiveLiveRequests(): Boolean {
        return activeLiveRequests.get() > 0
    }

    fun onAppTrimMemory(level: Int) {
        when {
            // Levels below TRIM_MEMORY_RUNNING_LOW leave the RAM cache as it is.
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> ramAudioCache.evictAll()
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> ramAudioCache.evictAll()
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> ramAudioCache.trimToSize(8 * 1024 * 1024)
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> ramAudioCache.trimToSize(8 * 1024 * 1024)
        }
        // Release idle engines only when nothing is synthesizing and the engine lock is free.
        if (!hasActiveLiveRequests()) {
            scope.launch {
                // tryLock skips this trim when a load or synthesis holds the lock, rather than
                // waiting behind it.
                if (engineMutex.tryLock()) {
                    try {
                        loadedAsr?.release()
                        loadedAsr = null
                        loadedDenoiser?.release()
                        loadedDenoiser = null
                        // Releases engines from the least recently used end until only the most
                        // recently used one is left.
                        while (loadedEngines.size > 1) {
                            val oldest = loadedEngines.entries.first().key
                            loadedEngines.remove(oldest)?.tts?.release()
                        }
                    } finally {
                        engineMutex.unlock()
                    }
                }
            }
        }
    }

}
