/*
 * Turns text into 16-bit PCM speech with on-device sherpa-onnx engines, and keeps finished
 * paragraphs in a byte-budgeted RAM LRU cache and a WAV disk cache so repeats skip inference. Each
 * entry point resolves a playable voice profile, sanitizes the text, and then checks the RAM
 * cache, the disk cache and a map of in-flight deferreds before it synthesizes anything; fresh
 * cacheable results are written back to both caches. Inference runs clause by clause under
 * engineMutex on one dedicated thread. That thread holds at most two loaded TTS engines plus an
 * optional recognizer and denoiser, and whole-paragraph requests also queue on
 * paragraphSynthMutex. Clone voices add a reference-prompt stage (trimmed anchor, timbre matching,
 * time-stretch), and the playback, preview and system-TTS paths all reuse the same cache and
 * segment functions.
 */
package com.weldetix.app.engine

import android.content.Context
import android.media.AudioTrack
import android.os.Build
import android.os.PerformanceHintManager
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.GenerationConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig
import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.data.EngineArchitecture
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.io.File
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds all engine, cache and playback state for one context and database; pack deletions reported
 * by packManager release the matching engine through the listener installed in init.
 */
class SherpaTtsManager(
    internal val context: Context,
    internal val database: VoiceDatabase,
    private val packManager: VoicePackManager
) {
    companion object {
        private const val TAG = "SherpaTtsManager"
        /**
         * RAM cache budgets in bytes, picked once at construction from device RAM. At 24 kHz mono
         * 16-bit (48,000 bytes per second), the 16 MiB low budget holds about 349 seconds of
         * audio.
         */
        private const val LOW_RAM_BUDGET_BYTES = 16 * 1024 * 1024
        private const val MID_RAM_BUDGET_BYTES = 28 * 1024 * 1024
        private const val DEFAULT_RAM_BUDGET_BYTES = 40 * 1024 * 1024
        /**
         * Target work duration in nanoseconds (16 ms) given to the performance hint session;
         * runNeuralSegmentLocked reports each inference against it, never reporting less than 20
         * ms.
         */
        private const val ADPF_TARGET_NS = 16_000_000L
        /**
         * Default output rate, used for fallback silence and whenever no earlier clause has fixed
         * the rate.
         */
        const val PLAYBACK_SAMPLE_RATE = 24000
        /**
         * Upper group length passed to splitIntoStreamingClauses for non-clone voices; clone
         * voices use the sentence splitter with a limit of 38 instead.
         */
        private const val STREAM_CLAUSE_MAX_CHARS = 40
        /**
         * Tail kept after every clause except the paragraph's last, which gets the user's
         * paragraph gap instead.
         */
        private const val MIN_BOUNDARY_TAIL_MS = 22
        /**
         * Disk cache cap of 150 MiB. Once it is exceeded, trimming deletes files down to 0.75 of
         * the cap, which is 112.5 MiB or 117,964,800 bytes.
         */
        const val PLAYBACK_WAV_CACHE_MAX_BYTES: Long = 150L * 1024L * 1024L
        const val PLAYBACK_WAV_TRIM_WATERMARK_RATIO: Double = 0.75
    }

    /**
     * Shared between the playback job's teardown and stopPreview; both release the track and set
     * this to null.
     */
    internal var activeAudioTrack: AudioTrack? = null
    /**
     * At most one playback job is tracked; starting a new one cancels this through stopPreview and
     * then joins it before reusing the shared track.
     */
    private var activePlaybackJob: Job? = null
    private var cpuWakeLock: PowerManager.WakeLock? = null
    /**
     * Elapsed-realtime instant at which audio queued to the system TTS is estimated to finish
     * playing; zero means nothing is queued.
     */
    @Volatile private var estimatedSystemSpeakerFreeAtMs = 0L
    /**
     * Released and cleared by onAppTrimMemory under engineMutex, together with the recognizer.
     */
    internal var loadedDenoiser: OfflineSpeechDenoiser? = null

    /**
     * Single worker thread behind synthDispatcher, so coroutines dispatched there run one at a
     * time. Before entering the executor's loop the thread tries to raise itself to urgent-audio
     * priority and, on API 31 and later, to open a performance hint session for its own thread id
     * with the 16 ms target. If either step fails, runCatching swallows the error and the worker
     * still starts. Because it is a daemon thread, it does not keep the process alive.
     */
    private val synthExecutor = Executors.newSingleThreadExecutor { r ->
        Thread({
            runCatching {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= 31) {
                runCatching {
                    val pm = context.getSystemService(PerformanceHintManager::class.java)
                    adpfHintSession = pm?.createHintSession(intArrayOf(android.os.Process.myTid()), ADPF_TARGET_NS)
                }
            }
            r.run()
        }, "YanKe-SynthWorker").apply { isDaemon = true }
    }
    internal val synthDispatcher = synthExecutor.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed child (a cache write, a cleanup, a playback run) from
     * cancelling its siblings; uncaught errors only reach the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
            reportSynthesisThrowable(throwable, "主协程域")
        }
    )
    /**
     * Guards loadedEngines, loadedAsr, loadedDenoiser and the reference caches. Functions whose
     * names end in Locked expect the caller to hold it, as synthesizeStream and
     * transcribeReferenceAudioOffline do.
     */
    internal val engineMutex = Mutex()
    // 全局合成排队：互斥锁加单线程调度器，保证同一时间只有一次底层推理
    internal val paragraphSynthMutex = Mutex()
    /**
     * Access-ordered map (third constructor argument true), so every get moves the entry to the
     * end and the first entry is always the least recently used engine; both eviction loops remove
     * from the front.
     */
    private val loadedEngines = LinkedHashMap<String, LoadedEngineEntry>(2, 0.75f, true)
    /**
     * Decoded, sanitized reference clips keyed by path plus a version suffix. The next two caches
     * hold trimmed prompt anchors keyed by path, modification time and transcript, and timbre
     * profiles keyed by the bare path.
     */
    private val refAudioCache = android.util.LruCache<String, DecodedAudioClip>(10)
    private val fastPromptCache = android.util.LruCache<String, FastPromptAnchor>(12)
    private val refTimbreCache = android.util.LruCache<String, ReferenceTimbreProfile>(16)
    /**
     * Per-reference EQ state written back by matchClonedTimbreToReference's callback, keyed by the
     * exact reference path.
     */
    private val anchorEqCache = java.util.concurrent.ConcurrentHashMap<String, FloatArray>()
    // Trimmed prompt clips (wav + transcript) persisted so they survive cache eviction and restarts.
    private val fastSubAnchorDir: File = File(context.filesDir, "fast_sub_anchors").apply { mkdirs() }
    /**
     * Example: a device reporting 8.0 GB fails the first test and passes the second, so the budget
     * is 28 MiB.
     */
    private val maxRamCacheBytes = database.getDeviceTotalRamGb().let { ramGb ->
        when {
            ramGb < 6.5 -> LOW_RAM_BUDGET_BYTES
            ramGb < 10.0 -> MID_RAM_BUDGET_BYTES
            else -> DEFAULT_RAM_BUDGET_BYTES
        }
    }
    // Sized in bytes so the budget above caps memory, not entry count.
    internal val ramAudioCache = object : LruCache<String, CachedAudioItem>(maxRamCacheBytes) {
        // Weights entries by wavBytes length, so trimToSize(8 MiB) in onAppTrimMemory is measured
        // in the same bytes as the budget.
        override fun sizeOf(key: String, value: CachedAudioItem): Int = value.wavBytes.size
    }
    /**
     * Holds one "<md5 key>.wav" per finished paragraph, plus short-lived ".tmp" files while a
     * write is under way.
     */
    private val diskCacheDir: File = File(context.cacheDir, "tts_page_cache").apply { mkdirs() }
    /**
     * One deferred per paragraph key that is currently being synthesized. putIfAbsent decides
     * which caller owns the synthesis, and the owner removes the entry with remove(key, deferred)
     * so it can never drop an entry that belongs to another caller.
     */
    private val inFlightParagraphs = ConcurrentHashMap<String, Deferred<CachedAudioItem>>()
    /**
     * Created lazily by recognizeSamples16kLocked and released by unloadPack or onAppTrimMemory.
     */
    private var loadedAsr: OfflineRecognizer? = null
    private val activeLiveRequests = AtomicInteger(0)
    private val keepAwakeLock = Any()
    @Volatile private var adpfHintSession: PerformanceHintManager.Session? = null

    internal val _isPreviewPlaying = MutableStateFlow(false)
    val isPreviewPlaying: StateFlow<Boolean> = _isPreviewPlaying.asStateFlow()

    /**
     * Milliseconds to the first emitted clause in synthesizeStream, or to a whole paragraph in the
     * cached paths.
     */
    internal val _lastSynthLatencyMs = MutableStateFlow(0L)
    val lastSynthLatencyMs: StateFlow<Long> = _lastSynthLatencyMs.asStateFlow()

    private val _pageCacheSizeMb = MutableStateFlow(0.0)
    val pageCacheSizeMb: StateFlow<Double> = _pageCacheSizeMb.asStateFlow()

    init {
        // Release happens in a coroutine under engineMutex, so it waits until any clause that is
        // currently using the deleted pack's engine has finished.
        packManager.onPackDeletedListener = { deletedPackId ->
            scope.launch {
                engineMutex.withLock {
                    loadedEngines.remove(deletedPackId)?.tts?.release()
                }
            }
        }
        // Startup cleanup on IO: deletes ".tmp" files left by writes that never reached their
        // rename, applies the schema wipes, then runs trimDiskCacheIfNeeded, which also publishes
        // the initial cache size.
        scope.launch(Dispatchers.IO) {
            diskCacheDir.listFiles()?.filter { it.isFile && it.extension == "tmp" }?.forEach {
                runCatching { it.delete() }
            }
            fastSubAnchorDir.listFiles()?.filter { it.isFile && it.extension == "tmp" }?.forEach {
                runCatching { it.delete() }
            }
            // Schema marker files: when missing, cached audio from an older format is wiped.
            val schemaFile = File(diskCacheDir, ".cache_schema_v23")
            if (!schemaFile.exists()) {
                // Only ".wav" files are wiped, so the marker written next survives; if writing the
                // marker fails, the wipe repeats on the next start.
                diskCacheDir.listFiles()?.filter { it.isFile && it.extension == "wav" }?.forEach { it.delete() }
                runCatching { schemaFile.writeText("v23") }
            }
            val subSchemaFile = File(fastSubAnchorDir, ".sub_schema_v7")
            if (!subSchemaFile.exists()) {
                // Removes the saved prompt clips and transcripts (both named "sub_…") when their
                // marker is missing, forcing getOrBuildFastRuntimePromptLocked to rebuild them.
                fastSubAnchorDir.listFiles()?.filter { it.isFile && it.name.startsWith("sub_") }?.forEach { it.delete() }
                runCatching { subSchemaFile.writeText("v7") }
            }
            trimDiskCacheIfNeeded()
        }
    }

    /**
     * Lazily filled memo fields; concurrent first calls may each build a value, and the last write
     * is kept.
     */
    @Volatile private var cachedVipExpiredWav: ByteArray? = null
    @Volatile private var cachedVipExpiredPcm24k: ShortArray? = null

    /**
     * The asset is accepted only when it is longer than a bare 44-byte header; otherwise 12,000
     * silent samples are encoded at 24 kHz, which is half a second.
     */
    fun getVipExpiredWavBytes(): ByteArray {
        return cachedVipExpiredWav ?: run {
            val raw = runCatching { context.assets.open("vip_expired_notice.wav").use { it.readBytes() } }.getOrNull()
            val wav = if (raw != null && raw.size > 44) raw else AudioProcessor.encodeWavBytes(ShortArray(12_000), 24_000)
            cachedVipExpiredWav = wav
            wav
        }
    }

    /**
     * Treats the first 44 bytes as the header and decodes the rest as little-endian 16-bit
     * samples; an odd trailing byte is dropped. Example: a 48,044-byte file yields 48,000 payload
     * bytes and 24,000 samples, one second at 24 kHz. A payload-less file becomes 24,000 zero
     * bytes, or 12,000 silent samples.
     */
    fun getVipExpiredPcm24k(): ShortArray {
        return cachedVipExpiredPcm24k ?: run {
            val wavBytes = getVipExpiredWavBytes()
            // Skip the 44-byte WAV header; fall back to silence if there is no payload.
            val pcmBytes = if (wavBytes.size > 44) wavBytes.copyOfRange(44, wavBytes.size) else ByteArray(24_000)
            val shorts = ShortArray(pcmBytes.size / 2)
            java.nio.ByteBuffer.wrap(pcmBytes, 0, shorts.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
            cachedVipExpiredPcm24k = shorts
            shorts
        }
    }

    /**
     * Paired with endLiveRequest; streamForSystemTts brackets its synthesis with the two calls in
     * try/finally.
     */
    fun beginLiveRequest() {
        activeLiveRequests.incrementAndGet()
    }

    fun endLiveRequest() {
        // Clamps at zero, so an unmatched extra call cannot make the count negative and hide a
        // later request from hasActiveLiveRequests.
        activeLiveRequests.updateAndGet { value -> (value - 1).coerceAtLeast(0) }
    }

    fun hasActiveLiveRequests(): Boolean {
        return activeLiveRequests.get() > 0
    }

    /**
     * The thresholds are tested top to bottom and the first match wins. With the platform's values
     * (RUNNING_LOW 10, RUNNING_CRITICAL 15, BACKGROUND 40, COMPLETE 80), any level from 15 up
     * empties the RAM cache, levels 10 to 14 trim it to 8 MiB, and lower levels leave it alone.
     */
    fun onAppTrimMemory(level: Int) {
        when {
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> ramAudioCache.evictAll()
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> ramAudioCache.evictAll()
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> ramAudioCache.trimToSize(8 * 1024 * 1024)
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> ramAudioCache.trimToSize(8 * 1024 * 1024)
        }
        // Release idle engines only when nothing is synthesizing and the engine lock is free.
        if (!hasActiveLiveRequests()) {
            // tryLock skips the release entirely when a synthesis holds the lock, instead of
            // waiting for it. When the lock is free, it drops the recognizer, the denoiser and
            // every engine except the most recently used one.
            scope.launch {
                if (engineMutex.tryLock()) {
                    try {
                        loadedAsr?.release()
                        loadedAsr = null
                        loadedDenoiser?.release()
                        loadedDenoiser = null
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

    private fun reportSynthesisThrowable(throwable: Throwable, where: String) {
        Log.e(TAG, "Uncaught synthesis error in $where", throwable)
    }

    /**
     * Resets the estimate so the next queued PCM is counted from the current time, not from a
     * stale future instant.
     */
    fun notifySystemTtsStopped() {
        estimatedSystemSpeakerFreeAtMs = 0L
    }

    /**
     * Extends the estimate from whichever is later, now or the previous finish time. Example:
     * 36,000 samples at 24,000 Hz add 1,500 ms, so if the speaker was due free 400 ms from now,
     * the new estimate is 1,900 ms from now. Empty or zero-rate input leaves it unchanged.
     */
    private fun recordSystemTtsQueuedPcm(sampleCount: Int, sampleRate: Int) {
        if (sampleCount <= 0 || sampleRate <= 0) {
            return
        }
        val durationMs = sampleCount * 1000L / sampleRate.toLong()
        val now = SystemClock.elapsedRealtime()
        estimatedSystemSpeakerFreeAtMs = max(now, estimatedSystemSpeakerFreeAtMs) + durationMs
    }

    /**
     * References longer than 6.5 seconds (measured from file size by getReferenceDurationSec) get
     * 34 words, shorter ones 42. Example: a 360,044-byte file is 7.5 seconds, giving 34.
     */
    internal fun optimalZipVoiceMaxWords(profile: VoiceProfile): Int {
        val localRefDuration = getReferenceDurationSec(profile.refAudioPath)
        return if (localRefDuration > 6.5f) 34 else 42
    }

    suspend fun unloadPack(packId: String) {
        engineMutex.withLock {
            loadedEngines.remove(packId)?.tts?.release()
            // The recognizer is not kept in loadedEngines, so unloading the ASR pack id must drop
            // it separately.
            if (packId == "paraformer-zh-small") {
                loadedAsr?.release()
                loadedAsr = null
            }
        }
    }

    /**
     * The three LRU caches key on the path combined with other parts, so they cannot be cleared
     * per path and are emptied whole; anchorEqCache keys on the exact path, so only that entry is
     * removed. Saved sub-anchor files are kept, because their names include the file's
     * modification time and a changed reference produces a new name.
     */
    fun invalidateRefAudioCache(path: String) {
        if (path.isEmpty()) return
        refAudioCache.evictAll()
        fastPromptCache.evictAll()
        refTimbreCache.evictAll()
        anchorEqCache.remove(path)
    }

    /** 清空 RAM 成片缓存，并在 IO 线程删除磁盘缓存目录中的文件 */
    fun clearPageAudioCache() {
        // Deletes every file in the directory, including the schema marker, so the next startup
        // rewrites the marker.
        ramAudioCache.evictAll()
        scope.launch(Dispatchers.IO) {
            val files = diskCacheDir.listFiles()
            files?.forEach { it.delete() }
            _pageCacheSizeMb.value = 0.0
        }
    }

    /**
     * Assumes a 44-byte header and 48,000 bytes per second (24 kHz mono 16-bit). Example: a
     * 288,044-byte file gives 288,000 / 48,000 = 6.0 seconds. A missing or header-only file
     * returns 0.
     */
    fun getReferenceDurationSec(refAudioPath: String): Float {
        if (refAudioPath.isEmpty()) return 0f
        val refFile = File(refAudioPath)
        if (!refFile.exists() || refFile.length() <= 44) return 0f
        // WAV PCM 16-bit 单声道 24000Hz
        return ((refFile.length() - 44).toFloat() / 48000f).coerceAtLeast(0f)
    }

    /**
     * Returns the preferred installed clone pack and falls back to the other one, or null when
     * neither is installed. In AUTO mode the fp32 pack wins only when the step setting is 4 or
     * more; with steps at 3 and both packs installed, int8 is chosen.
     */
    fun resolveBestInstalledClonePack(): String? {
        val cloneEnginePref = database.cloneEnginePrefFlow.value
        val fastPack = "zipvoice-distill-int8"
        val masterPack = "zipvoice-distill-fp32"
        val fastInstalled = packManager.isPackInstalled(fastPack)
        val masterInstalled = packManager.isPackInstalled(masterPack)

        return when (cloneEnginePref) {
            CloneEnginePreference.FAST_INT8 -> when {
                fastInstalled -> fastPack
                masterInstalled -> masterPack
                else -> null
            }
            CloneEnginePreference.MASTER_FP32 -> when {
                masterInstalled -> masterPack
                fastInstalled -> fastPack
                else -> null
            }
            CloneEnginePreference.AUTO -> {
                val steps = database.cloneStepsFlow.value
                when {
                    steps >= 4 && masterInstalled -> masterPack
                    fastInstalled -> fastPack
                    masterInstalled -> masterPack
                    else -> null
                }
            }
        }
    }

    /** 无克隆音色时兜底：任意已安装的预设包 */
    private fun resolveAnyInstalledPresetProfile(): VoiceProfile? {
        // Picks the first catalog pack that is installed and is neither the recognizer nor a clone
        // engine, and wraps it as speaker 0 with the title text before " ·" as its name.
        val spec = VoicePackCatalog.ALL_PACKS
            .firstOrNull { pack ->
                pack.architecture != EngineArchitecture.ASR_PARAFORMER &&
                    pack.architecture != EngineArchitecture.ZIPVOICE_CLONE &&
                    packManager.isPackInstalled(pack.id)
            }
            ?: return null
        return VoiceProfile(
            id = "preset:${spec.id}:0",
            name = spec.title.substringBefore(" ·"),
            categoryTag = "自动匹配",
            sourceType = VoiceSourceType.PRESET,
            packId = spec.id,
            primarySid = 0
        )
    }

    /**
     * Multi-role profiles are rejected here. A clone profile needs a reference file larger than
     * 100 bytes and an installed clone pack, and it is returned as a copy pointing at
     * resolveBestInstalledClonePack's choice. Any other profile passes only when its own pack is
     * installed.
     */
    private fun resolveSingleLeafCandidate(candidate: VoiceProfile?): VoiceProfile? {
        val c = candidate ?: return null
        if (c.sourceType == VoiceSourceType.MULTI_ROLE) return null
        return if (isCloneProfile(c)) {
            val refFile = File(c.refAudioPath)
            if (c.refAudioPath.isBlank() || !refFile.exists() || refFile.length() <= 100) {
                null
            } else {
                val preferredClonePack = resolveBestInstalledClonePack() ?: return null
                if (c.packId == preferredClonePack) c else c.copy(packId = preferredClonePack)
            }
        } else {
            if (packManager.isPackInstalled(c.packId)) c else null
        }
    }

    /** 单角色叶子结点解析（不处理多角色） */
    private fun resolveLeafPlayableProfile(requested: VoiceProfile?): VoiceProfile? {
        // Fallback order: the requested profile, then the active voice, then every stored voice in
        // list order, and finally any installed preset; null only when none of these resolves.
        var leaf = resolveSingleLeafCandidate(requested)
        if (leaf != null) return leaf

        leaf = resolveSingleLeafCandidate(database.findVoiceById(database.activeVoiceIdFlow.value))
        if (leaf != null) return leaf

        for (voice in database.voicesFlow.value) {
            leaf = resolveSingleLeafCandidate(voice)
            if (leaf != null) return leaf
        }
        return resolveAnyInstalledPresetProfile()
    }

    /**
     * Sub-voices that are themselves multi-role are discarded, so a pair never nests. The narrator
     * falls back to the dialogue voice and then to any playable leaf, and the dialogue voice falls
     * back to the narrator. Example: only the dialogue voice resolves, so both roles use it.
     */
    internal fun resolveMultiRolePair(rootProfile: VoiceProfile): Pair<VoiceProfile, VoiceProfile>? {
        val narratorVoice = database.findVoiceById(rootProfile.narratorVoiceId)
            ?.takeIf { it.sourceType != VoiceSourceType.MULTI_ROLE }
        val dialogueVoice = database.findVoiceById(rootProfile.dialogueVoiceId)
            ?.takeIf { it.sourceType != VoiceSourceType.MULTI_ROLE }

        val resolvedNarrator = resolveSingleLeafCandidate(narratorVoice)
        val resolvedDialogue = resolveSingleLeafCandidate(dialogueVoice)

        val narrator = resolvedNarrator ?: resolvedDialogue
            ?: resolveLeafPlayableProfile(null)
            ?: return null
        val dialogue = resolvedDialogue ?: narrator
        return narrator to dialogue
    }

    /**
     * 统一解析可播放音色：
     * - 单角色：不合法时自动回退到第一个可用音色
     * - 多角色：优先自身结构；失败则回退单角色叶子
     */
    fun resolvePlayableProfile(requested: VoiceProfile?): VoiceProfile? {
        // A multi-role candidate is returned unchanged, not its resolved pair, so later stages
        // call resolveMultiRolePair again. A single candidate may come back as a copy whose clone
        // pack was retargeted.
        val candidate = requested ?: database.findVoiceById(database.activeVoiceIdFlow.value)
        if (candidate != null) {
            if (candidate.sourceType == VoiceSourceType.MULTI_ROLE) {
                if (resolveMultiRolePair(candidate) != null) return candidate
            } else {
                val single = resolveSingleLeafCandidate(candidate)
                if (single != null) return single
            }
        }
        return resolveLeafPlayableProfile(null)
    }

    /**
     * Touching the modification time makes the oldest-first trim act as least-recently-used.
     * Decoded float samples are clamped to [-1, 1] and scaled by 32767, so 0.5 becomes 16383, and
     * the item is promoted into the RAM cache. An empty decode or any decode error deletes the
     * file, so the next request synthesizes again.
     */
    internal fun readDiskCachedParagraph(paragraphKey: String): CachedAudioItem? {
        val file = File(diskCacheDir, "$paragraphKey.wav")
        if (!file.exists() || file.length() <= 44) return null
        return runCatching {
            file.setLastModified(System.currentTimeMillis())
            val clip = AudioProcessor.readWavToMono24k(file, 180f)
            if (clip.samples.isEmpty()) {
                runCatching { file.delete() }
                return null
            }
            val shorts = ShortArray(clip.samples.size) { index ->
                (clip.samples[index].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
            }
            val item = CachedAudioItem(shorts, clip.sampleRate, true)
            ramAudioCache.put(paragraphKey, item)
            item
        }.onFailure {
            runCatching { file.delete() }
        }.getOrNull()
    }

    /**
     * The lock is created once and is not reference-counted, so repeated calls renew one lease
     * instead of stacking holds, and a single release ends it. A lease of zero or less releases
     * the lock and forgets it.
     */
    fun touchBackgroundKeepAwake(leaseMs: Long = 60_000L) {
        synchronized(keepAwakeLock) {
            if (leaseMs <= 0L) {
                runCatching {
                    cpuWakeLock?.let { if (it.isHeld) it.release() }
                }
                cpuWakeLock = null
                return
            }
            val powerManager = context.getSystemService(PowerManager::class.java) ?: return
            val wakeLock = cpuWakeLock ?: powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "YanKeVoice::SynthCpuLock"
            ).apply {
                setReferenceCounted(false)
            }.also { cpuWakeLock = it }
            runCatching { wakeLock.acquire(leaseMs) }
        }
    }

    /** 合成整段并编码为 WAV 字节。 */
    suspend fun synthesizeToWavBytes(
        rawText: String,
        profileOverride: VoiceProfile? = null,
        externalSpeedMultiplier: Float = 1f,
    ): ByteArray = withContext(Dispatchers.Default) {
        // Each call renews the 60-second keep-awake lease before it resolves the voice or
        // synthesizes.
        touchBackgroundKeepAwake()
        val profile =
            resolvePlayableProfile(profileOverride)
                ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款声音")

        val cleanText =
            NovelTextSplitter.sanitize(rawText, database.cleanSymbolsFlow.value)
        // Empty text after sanitizing yields 0.06 × 24,000 = 1,440 silent samples instead of an
        // error.
        if (cleanText.isEmpty()) {
            val emptySamples = ShortArray((PLAYBACK_SAMPLE_RATE * 0.06f).toInt())
            return@withContext AudioProcessor.encodeWavBytes(
                emptySamples,
                PLAYBACK_SAMPLE_RATE,
            )
        }

        // Goes through getOrSynthesizeParagraphCached, so identical text, voice and settings reuse
        // the cached or in-flight result.
        val item =
            getOrSynthesizeParagraphCached(
                cleanText,
                profile,
                externalSpeedMultiplier = externalSpeedMultiplier,
            )
        return@withContext AudioProcessor.encodeWavBytes(item.pcm16, item.sampleRate)
    }

    /**
     * 将合成音频直接拆分成 PCM 块流式给系统 TTS（及 [onStartSampleRate] 开流）。
     */
    suspend fun streamForSystemTts(
        rawText: String,
        profileOverride: VoiceProfile? = null,
        externalSpeedMultiplier: Float = 1f,
        isCancelled: () -> Boolean = { false },
        onStartSampleRate: (Int) -> Unit,
        onPcmChunk: (ShortArray) -> Boolean,
    ) {
        // coroutineScope makes the producer a child of this call, so the function returns only
        // after the producer finishes, and cancelling the caller cancels it too.
        coroutineScope {
        touchBackgroundKeepAwake()
        if (isCancelled()) return@coroutineScope

        val profile =
            resolvePlayableProfile(profileOverride)
                ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")

        val cleanText =
            NovelTextSplitter.sanitize(rawText, database.cleanSymbolsFlow.value)
        // Empty text still opens the stream and sends 40 ms of silence (960 samples), so the
        // system engine receives a valid utterance.
        if (cleanText.isEmpty()) {
            onStartSampleRate(PLAYBACK_SAMPLE_RATE)
            onPcmChunk(ShortArray((PLAYBACK_SAMPLE_RATE * 0.04f).toInt()))
            return@coroutineScope
        }

        val paragraphKey =
            buildFullParagraphCacheKey(cleanText, profile, externalSpeedMultiplier)

        // Cache hits go out as one chunk, and the callback's return value is ignored because
        // nothing remains to stop.
        ramAudioCache.get(paragraphKey)?.let { item ->
            onStartSampleRate(item.sampleRate)
            onPcmChunk(item.pcm16)
            return@coroutineScope
        }

        readDiskCachedParagraph(paragraphKey)?.let { item ->
            onStartSampleRate(item.sampleRate)
            onPcmChunk(item.pcm16)
            return@coroutineScope
        }

        // 同一段落已在合成：等待其结果
        val existing = inFlightParagraphs[paragraphKey]
        if (existing != null) {
            val item = existing.await()
            if (isCancelled()) return@coroutineScope
            onStartSampleRate(item.sampleRate)
            onPcmChunk(item.pcm16)
            return@coroutineScope
        }

        // A second check-and-claim: if another caller registered the key between the lookup above
        // and this line, putIfAbsent returns its deferred and this call waits on it.
        val newDeferred = CompletableDeferred<CachedAudioItem>()
        val prior = inFlightParagraphs.putIfAbsent(paragraphKey, newDeferred)
        if (prior != null) {
            val item = prior.await()
            if (isCancelled()) return@coroutineScope
            onStartSampleRate(item.sampleRate)
            onPcmChunk(item.pcm16)
            return@coroutineScope
        }

        // Passed to the producer, which may change it before sending any audio; the consumer reads
        // it only when the first chunk arrives, so the announced rate matches the audio.
        val rate = AtomicInteger(PLAYBACK_SAMPLE_RATE)
        // Unlimited capacity means the producer's sends never suspend, so synthesis is not
        // throttled by a slow system consumer.
        val channel = Channel<ShortArray>(Channel.UNLIMITED)

        beginLiveRequest()
        try {
            // 生产者：合成本段，把 PCM 送入通道并完成 in-flight 的 Deferred
            val producerJob =
                launch {
                    try {
                        // Clause by clause; this paragraph's key is already registered above, so
                        // the producer completes newDeferred itself instead of registering again.
                        streamProducerJob(profile, cleanText, isCancelled, rate, channel, newDeferred, paragraphKey, externalSpeedMultiplier)
                    } catch (e: CancellationException) {
                        if (!newDeferred.isCompleted) {
                            newDeferred.cancel(e)
                        }
                        throw e
                    } catch (e: Throwable) {
                        if (!newDeferred.isCompleted) {
                            newDeferred.completeExceptionally(e)
                        }
                    } finally {
                        // Closing in finally ends the consumer's for loop on success, failure and
                        // cancellation alike.
                        channel.close()
                    }
                }

            var headerSent = false
            for (pcm in channel) {
                if (!headerSent) {
                    onStartSampleRate(rate.get())
                    headerSent = true
                }
                // Cancellation is checked after the header is sent, so a cancelled request may
                // still have announced its sample rate.
                if (isCancelled()) {
                    producerJob.cancel()
                    break
                }
                if (!onPcmChunk(pcm)) {
                    producerJob.cancel()
                    break
                }
            }

            // Waits for the producer's teardown, including channel close and deferred completion,
            // before the finally block unregisters the key.
            producerJob.join()
        } catch (e: Throwable) {
            if (!newDeferred.isCompleted) {
                newDeferred.completeExceptionally(e)
            }
            throw e
        } finally {
            endLiveRequest()
            // The two-argument remove deletes the entry only if it is still this call's own
            // deferred.
            inFlightParagraphs.remove(paragraphKey, newDeferred)
        }
        }
    }

    suspend fun synthesizeForSystemTts(
        rawText: String,
        profileOverride: VoiceProfile?,
        externalSpeedMultiplier: Float,
        isCancelled: () -> Boolean
    ): CachedAudioItem? = withContext(Dispatchers.Default) {
        // Returns null when cancelled before starting or when the synthesis step returns null.
        // Empty text yields 1,200 silent samples (50 ms) that are marked non-cacheable.
        touchBackgroundKeepAwake()
        if (isCancelled()) return@withContext null
        val profile = resolvePlayableProfile(profileOverride) ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")
        val cleanText = NovelTextSplitter.sanitize(rawText, database.cleanSymbolsFlow.value)
        if (cleanText.isEmpty()) {
            return@withContext CachedAudioItem(ShortArray(1200), PLAYBACK_SAMPLE_RATE, cacheable = false)
        }
        val key = buildFullParagraphCacheKey(cleanText, profile, externalSpeedMultiplier)

        ramAudioCache.get(key)?.let { return@withContext it }

        readDiskCachedParagraph(key)?.let { return@withContext it }

        // A paragraph that is already being synthesized is awaited rather than started a second
        // time.
        inFlightParagraphs[key]?.let { inFlight -> return@withContext inFlight.await() }

        val deferred = CompletableDeferred<CachedAudioItem>()
        val prev = inFlightParagraphs.putIfAbsent(key, deferred)
        if (prev != null) {
            return@withContext prev.await()
        }

        try {
            val generationStartTime = System.currentTimeMillis()
            val synthesizedItem = synthesizeParagraphInternal(
                cleanText = cleanText,
                rootProfile = profile,
                externalSpeedMultiplier = externalSpeedMultiplier,
                isCancelled = isCancelled
            )
            // A null result cancels the deferred, so callers waiting on this key get a
            // CancellationException from await.
            if (synthesizedItem == null) {
                deferred.cancel()
                return@withContext null
            }
            _lastSynthLatencyMs.value =
                System.currentTimeMillis() - generationStartTime

            // Only cacheable results are stored; fallback-voice or silence output is returned but
            // not kept.
            if (synthesizedItem.cacheable) {
                ramAudioCache.put(key, synthesizedItem)
                saveItemToDiskCacheAsync(key, synthesizedItem)
            }
            deferred.complete(synthesizedItem)
            synthesizedItem
        } catch (throwable: Throwable) {
            deferred.completeExceptionally(throwable)
            throw throwable
        } finally {
            inFlightParagraphs.remove(key, deferred)
        }
    }
    /**
     * Same lookup order as synthesizeForSystemTts, but without cancellation, and a null synthesis
     * becomes 1,200 samples of non-cacheable silence instead of null.
     */
    suspend fun getOrSynthesizeParagraphCached(
        cleanText: String,
        rootProfile: VoiceProfile,
        externalSpeedMultiplier: Float = 1.0f
    ): CachedAudioItem {
        val key = buildFullParagraphCacheKey(cleanText, rootProfile, externalSpeedMultiplier)
        ramAudioCache.get(key)?.let { return it }

        readDiskCachedParagraph(key)?.let { return it }

        val deferred = CompletableDeferred<CachedAudioItem>()
        val prev = inFlightParagraphs.putIfAbsent(key, deferred)
        if (prev != null) return prev.await()

        return try {
            val generationStartTime = System.currentTimeMillis()
            val synthesizedItem = synthesizeParagraphInternal(
                cleanText = cleanText,
                rootProfile = rootProfile,
                externalSpeedMultiplier = externalSpeedMultiplier
            ) ?: CachedAudioItem(ShortArray(1200), PLAYBACK_SAMPLE_RATE, cacheable = false)

            _lastSynthLatencyMs.value =
                System.currentTimeMillis() - generationStartTime

            if (synthesizedItem.cacheable) {
                ramAudioCache.put(key, synthesizedItem)
                saveItemToDiskCacheAsync(key, synthesizedItem)
            }
            deferred.complete(synthesizedItem)
            // Unregistered on both the success and the failure branch, so the key never stays
            // mapped to a finished deferred.
            inFlightParagraphs.remove(key, deferred)
            synthesizedItem
        } catch (throwable: Throwable) {
            deferred.completeExceptionally(throwable)
            inFlightParagraphs.remove(key, deferred)
            throw throwable
        }
    }

    private suspend fun synthesizeParagraphInternal(
        cleanText: String,
        rootProfile: VoiceProfile,
        externalSpeedMultiplier: Float,
        isCancelled: () -> Boolean = { false }
    ): CachedAudioItem? {
        // paragraphSynthMutex queues whole paragraphs one at a time. Cancellation is checked after
        // the lock is acquired, so a request that waited in the queue can drop out before using
        // the synth thread.
        return paragraphSynthMutex.withLock {
            if (isCancelled()) return@withLock null
            withContext(synthDispatcher) {
                synthesizeParagraphClauses(
                    rootProfile = rootProfile,
                    cleanText = cleanText,
                    isCancelled = isCancelled,
                    externalSpeedMultiplier = externalSpeedMultiplier
                )
            }
        }
    }

    /**
     * Streams synthesized PCM for one paragraph. Cached audio (RAM, disk or an in-flight
     * synthesis of the same paragraph) is delivered in one chunk; otherwise the text is
     * synthesized clause by clause. Synthesis stops as soon as [onPcmChunk] returns false.
     */
    suspend fun synthesizeStream(
        rawText: String,
        profileOverride: VoiceProfile?,
        externalSpeedMultiplier: Float,
        onStartSampleRate: (Int) -> Unit,
        onPcmChunk: (ShortArray, Int) -> Boolean
    ) = withContext(synthDispatcher) {
        // The whole body runs on synthDispatcher, so onStartSampleRate and onPcmChunk are called
        // on the synthesis thread.
        val profile = resolvePlayableProfile(profileOverride)
            ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")
        val cleanText = NovelTextSplitter.sanitize(
            raw = rawText,
            cleanSymbols = database.cleanSymbolsFlow.value
        )
        if (cleanText.isEmpty()) {
            // Nothing to speak: emit 60 ms of silence so playback still advances.
            val fallbackSampleRate = PLAYBACK_SAMPLE_RATE
            val fallbackPcm = ShortArray((fallbackSampleRate * 0.06f).toInt())
            onStartSampleRate(fallbackSampleRate)
            onPcmChunk(fallbackPcm, fallbackSampleRate)
            return@withContext
        }

        val cacheKey = buildFullParagraphCacheKey(cleanText, profile, externalSpeedMultiplier)
        ramAudioCache.get(cacheKey)?.let { cached ->
            onStartSampleRate(cached.sampleRate)
            onPcmChunk(cached.pcm16, cached.sampleRate)
            return@withContext
        }

        readDiskCachedParagraph(cacheKey)?.let { diskHit ->
            onStartSampleRate(diskHit.sampleRate)
            onPcmChunk(diskHit.pcm16, diskHit.sampleRate)
            return@withContext
        }

        // This path waits on another caller's synthesis but never registers its own, so concurrent
        // callers of this function cannot wait on it.
        inFlightParagraphs[cacheKey]?.let { pendingDeferred ->
            val resultItem = pendingDeferred.await()
            onStartSampleRate(resultItem.sampleRate)
            onPcmChunk(resultItem.pcm16, resultItem.sampleRate)
            return@withContext
        }

        val startTime = System.currentTimeMillis()
        // The first emitted clause fixes the sample rate, and each later clause is forced to it,
        // so every chunk of the paragraph shares one rate.
        val startedEmission = AtomicBoolean(false)
        val paragraphGapMs = database.paragraphGapMsFlow.value
        var sampleRate = PLAYBACK_SAMPLE_RATE

        // Multi-role paragraphs are split into narration and dialogue, and each segment is voiced
        // by its role's leaf profile. The root profile's speed multiplies the external speed. This
        // branch never stores the paragraph in the cache.
        if (profile.sourceType == VoiceSourceType.MULTI_ROLE) {
            val pair = resolveMultiRolePair(profile)
                ?: throw IllegalStateException("请先下载至少一款离线人声包")
            val (narratorProfile, dialogueProfile) = pair
            val segments = NovelTextSplitter.splitNarratorAndDialogue(cleanText)

            for ((segIdx, segment) in segments.withIndex()) {
                val roleProfile = if (segment.isDialogue) dialogueProfile else narratorProfile
                val maxClauseChars = if (segment.isDialogue) {
                    STREAM_CLAUSE_MAX_CHARS
                } else {
                    STREAM_CLAUSE_MAX_CHARS
                }
                // Clone voices are split at complete sentences of up to 38 characters; other
                // voices use streaming clauses with a short first clause for faster first audio.
                val clauses = if (isCloneProfile(roleProfile)) {
                    NovelTextSplitter.splitByCompleteSentences(
                        text = segment.text,
                        maxSentenceLen = 38,
                    )
                } else {
                    NovelTextSplitter.splitIntoStreamingClauses(
                        text = segment.text,
                        fastFirstClause = true,
                        maxGroupLen = maxClauseChars
                    )
                }
                for ((cIdx, clause) in clauses.withIndex()) {
                    // Only the very last clause of the paragraph gets the configured paragraph gap.
                    val clauseGapMs = if (segIdx == segments.lastIndex && cIdx == clauses.lastIndex) {
                        paragraphGapMs
                    } else {
                        MIN_BOUNDARY_TAIL_MS
                    }
                    // The lock is held per clause, not per paragraph, so other engine users can
                    // run between clauses.
                    val segmentItem = engineMutex.withLock {
                        runNeuralSegmentSafeLocked(
                            text = clause,
                            profile = roleProfile,
                            externalSpeed = externalSpeedMultiplier * profile.speed,
                            forceSampleRate = if (startedEmission.get()) sampleRate else null,
                            tailKeepMs = clauseGapMs,
                        )
                    }
                    if (startedEmission.compareAndSet(false, true)) {
                        sampleRate = segmentItem.sampleRate
                        _lastSynthLatencyMs.value = System.currentTimeMillis() - startTime
                        onStartSampleRate(sampleRate)
                    }
                    if (!onPcmChunk(segmentItem.pcm16, sampleRate)) return@withContext
                }
            }
            return@withContext
        }

        // Same splitting rule as the multi-role branch, applied to the whole paragraph with one
        // voice.
        val clauses = if (isCloneProfile(profile)) {
            NovelTextSplitter.splitByCompleteSentences(
                text = cleanText,
                maxSentenceLen = 38,
            )
        } else {
            NovelTextSplitter.splitIntoStreamingClauses(
                text = cleanText,
                fastFirstClause = true,
                maxGroupLen = STREAM_CLAUSE_MAX_CHARS
            )
        }

        // Clause outputs are collected so the finished paragraph can be cached as one array.
        val cacheableChunks = ArrayList<ShortArray>(clauses.size)
        var cacheable = true
        for ((clauseIdx, clause) in clauses.withIndex()) {
            val clauseGapMs = if (clauseIdx == clauses.lastIndex) {
                paragraphGapMs
            } else {
                MIN_BOUNDARY_TAIL_MS
            }
            val emittedItem = engineMutex.withLock {
                runNeuralSegmentSafeLocked(
                    text = clause,
                    profile = profile,
                    externalSpeed = externalSpeedMultiplier,
                    forceSampleRate = if (startedEmission.get()) sampleRate else null,
                    tailKeepMs = clauseGapMs,
                )
            }
            if (startedEmission.compareAndSet(false, true)) {
                sampleRate = emittedItem.sampleRate
                _lastSynthLatencyMs.value = System.currentTimeMillis() - startTime
                onStartSampleRate(sampleRate)
            }
            // One non-cacheable clause (a fallback voice or silence) keeps the whole paragraph out
            // of the cache.
            cacheable = cacheable && emittedItem.cacheable
            cacheableChunks.add(emittedItem.pcm16)
            // Returning early when the callback refuses a chunk skips the caching step below.
            if (!onPcmChunk(emittedItem.pcm16, sampleRate)) return@withContext
        }

        // A fully synthesized, uninterrupted paragraph is kept for later replays.
        if (cacheable && cacheableChunks.isNotEmpty()) {
            val cachedItem = CachedAudioItem(
                pcm16 = concatShortArrays(cacheableChunks),
                sampleRate = sampleRate,
                cacheable = true
            )
            ramAudioCache.put(cacheKey, cachedItem)
            saveItemToDiskCacheAsync(cacheKey, cachedItem)
        }
    }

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
        // The old job is captured before stopPreview cancels it and clears the field, so the new
        // run can wait for its teardown.
        val previous = activePlaybackJob
        stopPreview()
        // An empty list or an out-of-range start index reports completion at once, on the caller's
        // thread, without starting a job.
        if (paragraphs.isEmpty() || startIndex !in paragraphs.indices) {
            onFinished()
            return
        }

        activePlaybackJob = scope.launch {
            // The cancelled run's teardown clears the shared track and flag: it ends before this
            // run claims them.
            previous?.join()
            _isPreviewPlaying.value = true
            // A capacity of 48 bounds how far synthesis can run ahead of playback; the producer's
            // send suspends once the queue is full.
            val queue = Channel<QueuedPlaybackPiece>(capacity = 48)

            val producer = launch(synthDispatcher) {
                SeamlessProducer(this@SherpaTtsManager, profileOverride, startIndex, paragraphs, queue, onError).run(this)
            }

            var consumeError: Throwable? = null
            try {
                // Playback runs on IO, apart from the synth thread, so blocking audio writes do
                // not hold up synthesis of later paragraphs.
                withContext(Dispatchers.IO) {
                    playQueuedPieces(queue, this@SherpaTtsManager, onParagraphStarted)
                }
            } catch (e: Throwable) {
                consumeError = e
            }

            // Teardown order: stop synthesis, stop and release the track, clear the flag, then
            // report completion. If this job was cancelled, withContext(Dispatchers.Main) throws
            // on entry, so onFinished runs only for runs that ended on their own or failed.
            producer.cancel()
            runCatching {
                activeAudioTrack?.stop()
                activeAudioTrack?.release()
            }
            activeAudioTrack = null
            _isPreviewPlaying.value = false
            withContext(Dispatchers.Main) { onFinished() }
            consumeError?.let { throw it }
        }
    }

    /** Preview instan: putar satu blok teks dengan profil suara tertentu. */
    fun playPreviewText(
        text: String,
        profile: VoiceProfile,
        onError: (String) -> Unit = {}
    ) {
        // Reuses the full pipeline with a single paragraph and an explicit voice, so preview
        // output fills the same caches as normal playback.
        playParagraphsSeamlessly(
            paragraphs = listOf(text),
            startIndex = 0,
            profileOverride = profile,
            onError = onError
        )
    }

    fun stopPreview() {
        // Clears the flag and releases the track at once for immediate silence; the cancelled
        // job's own teardown then finds the track already null.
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
        // The recognizer is created lazily on first use. Audio is resampled from
        // TARGET_SAMPLE_RATE to the 16 kHz the recognizer is configured for, a blank result
        // becomes null, and commas are put back at pauses in the original audio.
        val recognizer = loadedAsr ?: createParaformerRecognizer().also { loadedAsr = it }
        val samples16k = AudioProcessor.resampleSinc(samples24k, AudioProcessor.TARGET_SAMPLE_RATE, 16000)
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples16k, 16000)
            recognizer.decode(stream)
            val text = recognizer.getResult(stream).text.trim().ifEmpty { null }
            return text?.let {
                NovelTextSplitter.restoreTranscriptCommasFromAudioPauses(it, samples24k, AudioProcessor.TARGET_SAMPLE_RATE)
            }
        } finally {
            stream.release()
        }
    }

    suspend fun transcribeReferenceAudioOffline(samples24k: FloatArray): String? =
        withContext(synthDispatcher) {
            // The install check runs before taking the lock, so a missing ASR pack returns null
            // without queuing behind synthesis.
            if (!packManager.isPackInstalled("paraformer-zh-small")) {
                return@withContext null
            }
            engineMutex.withLock {
                recognizeSamples16kLocked(samples24k)
            }
        }

    suspend fun denoiseVocalSamples24k(samples24k: FloatArray): FloatArray =
        withContext(synthDispatcher) {
            // The denoiser takes engineMutex itself.
            denoiseVocalSamples24k(samples24k, this@SherpaTtsManager)
        }

    suspend fun purifySavedClonedVoice(
        profile: VoiceProfile,
        sliceStartSec: Float? = null,
        sliceEndSec: Float? = null,
        newRefText: String? = null
    ): VoiceProfile = withContext(Dispatchers.IO) {
        // Runs on IO because it reads and rewrites the voice's reference files on disk.
        purifyClonedVoiceOnDisk(profile, sliceStartSec, sliceEndSec, newRefText)
    }

    /**
     * True for user-cloned voices and also for any profile whose pack is a clone engine, so a
     * catalog entry on a clone pack follows the clone code path.
     */
    internal fun isCloneProfile(profile: VoiceProfile): Boolean =
        profile.sourceType == VoiceSourceType.CLONED ||
            VoicePackCatalog.findById(profile.packId)?.architecture == EngineArchitecture.ZIPVOICE_CLONE

    // Panjang ekor (ms) yang dipertahankan setelah klausa: lebih panjang di akhir paragraf
    // dan setelah tanda baca akhir kalimat.
    internal fun computeClauseTailKeepMs(
        clause: String,
        isLastOfParagraph: Boolean,
        paragraphGapMs: Int,
        inAppDirectTrack: Boolean
    ): Int {
        // Examples for the last clause: with a 100 ms gap, the in-app track keeps 230 ms; with a
        // 200 ms gap, 330 is clamped to 280; with 0, it keeps 140. Other tracks keep the gap
        // itself, but never less than 48 ms.
        if (isLastOfParagraph) {
            return if (inAppDirectTrack) {
                (paragraphGapMs + 130).coerceIn(140, 280)
            } else {
                paragraphGapMs.coerceAtLeast(48)
            }
        }
        return if (NovelTextSplitter.endsWithSentencePunctuation(clause)) 165 else 105
    }

    /**
     * Replaces an ASR transcript of a prompt window with the user's own wording when the window
     * starts within 0.2 s of the reference. It takes the prefix of the user text that has as many
     * ideographs (U+4E00 to U+9FFF) as the transcript and compares them position by position.
     * Example: 10 ideographs with 7 matching gives 0.7, at least 0.6, so the normalized user
     * prefix is used; fewer than 4 ideographs keeps the ASR text.
     */
    private fun alignSubTranscriptWithUserRefText(
        asrSubText: String,
        fullUserCleanRefText: String,
        sliceStartSec: Float
    ): String {
        if (sliceStartSec > 0.2f) return asrSubText
        val asrHanzis = asrSubText.filter { it.code in 0x4E00..0x9FFF }
        if (asrHanzis.length < 4) return asrSubText
        val targetHanziCount = asrHanzis.length
        val builder = StringBuilder()
        var count = 0
        for (char in fullUserCleanRefText) {
            builder.append(char)
            if (char.code in 0x4E00..0x9FFF) {
                count++
                if (count >= targetHanziCount) break
            }
        }
        val mappedTextRaw = builder.toString()
        val mappedHanzis = mappedTextRaw.filter { it.code in 0x4E00..0x9FFF }
        if (mappedHanzis.length != asrHanzis.length) return asrSubText
        var matchCount = 0
        for (i in asrHanzis.indices) {
            if (asrHanzis[i] == mappedHanzis[i]) {
                matchCount++
            }
        }
        val ratio = matchCount.toFloat() / asrHanzis.length
        if (ratio >= 0.6f) {
            return NovelTextSplitter.normalizeReferenceTranscript(mappedTextRaw)
        }
        return asrSubText
    }

    /**
     * Tries, in order: the memory cache, the whole clip when it is short enough, a sub-clip saved
     * on disk, a cut at a comma pause, an ASR-transcribed clean window, and finally the whole
     * clip. The key includes the file's modification time, so editing the reference forces a
     * rebuild, and its MD5 hash names the saved files.
     */
    private fun getOrBuildFastRuntimePromptLocked(
        profile: VoiceProfile,
        fullClip: DecodedAudioClip,
        fullCleanRefText: String
    ): FastPromptAnchor {
        val refFile = File(profile.refAudioPath)
        val lastModified = refFile.lastModified()
        val cacheKey = "${profile.refAudioPath}|$lastModified|$fullCleanRefText|v7"
        fastPromptCache.get(cacheKey)?.let { return it }

        // Example: 96,000 samples at 24 kHz is 4.0 s, minus 0.08 gives 3.92 s, which is under 4.1,
        // so the whole clip becomes the prompt.
        val effectiveDurationSec = fullClip.samples.size.toFloat() / fullClip.sampleRate.coerceAtLeast(1) - 0.08f
        val maxSafeAnchorSec = 4.1f

        // Short references are used whole.
        if (effectiveDurationSec <= maxSafeAnchorSec) {
            val anchor = FastPromptAnchor(fullClip.samples, fullClip.sampleRate, fullCleanRefText)
            fastPromptCache.put(cacheKey, anchor)
            return anchor
        }

        val md5 = MessageDigest.getInstance("MD5").digest(cacheKey.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        val physicsCacheFile = File(fastSubAnchorDir, "sub_${md5}.wav")
        val physicsTxtFile = File(fastSubAnchorDir, "sub_${md5}.txt")

        // Reuse a sub-anchor saved by an earlier run.
        if (physicsCacheFile.exists() && physicsCacheFile.length() > 44L && physicsTxtFile.exists()) {
            runCatching {
                val cachedClip = AudioProcessor.readWavToMono24k(physicsCacheFile)
                val cachedSamples = AudioProcessor.sanitizeClonePromptSamples(cachedClip.samples, cachedClip.sampleRate)
                val cachedText = physicsTxtFile.readText().trim()
                if (cachedText.isNotBlank() && cachedSamples.isNotEmpty()) {
                    FastPromptAnchor(cachedSamples, cachedClip.sampleRate, cachedText)
                } else null
            }.getOrNull()?.let {
                fastPromptCache.put(cacheKey, it)
                return it
            }
        }

        // First choice: cut at a comma pause that lines up with the transcript.
        val commaSplitSample = AudioProcessor.extractFastPromptByCommaValley(fullClip.samples, fullCleanRefText, fullClip.sampleRate)
        if (commaSplitSample != null) {
            val (cleanSubSamples, aligned) = commaSplitSample
            // Saving is best-effort; the anchor is still used and cached in memory even if the
            // files cannot be written.
            runCatching {
                AudioProcessor.saveWavFile(physicsCacheFile, cleanSubSamples, fullClip.sampleRate)
                physicsTxtFile.writeText(aligned)
            }
            val supremeAnchor = FastPromptAnchor(cleanSubSamples, fullClip.sampleRate, aligned)
            fastPromptCache.put(cacheKey, supremeAnchor)
            return supremeAnchor
        }

        // Second choice: pick a clean window and transcribe it with the ASR model.
        if (packManager.isPackInstalled("paraformer-zh-small")) {
            val smartAnchor = runCatching {
                // Asks for a 2.4 to 4.1 s window but accepts anything from 2.1 to 4.5 s. Indices
                // are clamped so the slice has at least one sample, and the transcript must
                // contain at least six ideographs before the pair is saved.
                val window = AudioProcessor.findSmartCleanWindow(fullClip.samples, fullClip.sampleRate, 2.4f, 4.1f)

                val duration = window.second - window.first
                if (duration in 2.1f..4.5f) {
                    val startIdx = (window.first * fullClip.sampleRate).toInt().coerceIn(0, fullClip.samples.size - 1)
                    val endIdx = (window.second * fullClip.sampleRate).toInt().coerceIn(startIdx + 1, fullClip.samples.size)
                    val cleanSubSamples = AudioProcessor.sanitizeClonePromptSamples(fullClip.samples.copyOfRange(startIdx, endIdx), fullClip.sampleRate)

                    val subText = recognizeSamples16kLocked(cleanSubSamples)
                    if (!subText.isNullOrBlank() && subText.count { it.code in 0x4E00..0x9FFF } >= 6) {
                        val alignedText = alignSubTranscriptWithUserRefText(subText, fullCleanRefText, window.first)
                        AudioProcessor.saveWavFile(physicsCacheFile, cleanSubSamples, fullClip.sampleRate)
                        physicsTxtFile.writeText(alignedText)
                        FastPromptAnchor(cleanSubSamples, fullClip.sampleRate, alignedText)
                    } else null
                } else null
            }.getOrNull()

            smartAnchor?.let {
                fastPromptCache.put(cacheKey, it)
                return it
            }
        }

        // The last resort is cached only in memory, so a later run tries the cheaper cuts again.
        val finalAnchor = FastPromptAnchor(fullClip.samples, fullClip.sampleRate, fullCleanRefText)
        fastPromptCache.put(cacheKey, finalAnchor)
        return finalAnchor
    }

    private fun prepareTtsAndConfigLocked(
        voice: VoiceProfile,
        playbackSpeed: Float,
        cppMinWords: Int,
        overrideSteps: Int? = null
    ): Pair<OfflineTts, GenerationConfig> {
        val spec = VoicePackCatalog.findById(voice.packId)
            ?: throw IllegalStateException("未知人声包: ${voice.packId}")
        val tts = getOrLoadStandardEngine(voice.packId, spec.architecture)

        // Example: voice speed 1.2 times playback 1.5 gives 1.8. A +2 semitone pitch gives a
        // factor of 2^(2/12) ≈ 1.122, so the engine runs at about 1.60, presumably leaving the
        // later pitch stage to restore the intended length.
        val finalSpeed = (voice.speed * playbackSpeed).coerceIn(0.4f, 2.5f)
        val pitchFactor = if (abs(voice.pitchSemitones) >= 0.05f) {
            2.0.pow(voice.pitchSemitones / 12.0).toFloat()
        } else {
            1f
        }

        val generationSpeed = (finalSpeed / pitchFactor).coerceIn(0.35f, 2.8f)
        // The speaker id is clamped to the engine's speaker range; a single-speaker engine always
        // gets 0.
        val sid = voice.primarySid.coerceIn(0, (tts.numSpeakers() - 1).coerceAtLeast(0))
        // Example: a word count of 6 gives a sentence window of 16 to 24 words, and 12 gives 20 to
        // 28.
        val minSentenceWords = (cppMinWords + 8).coerceAtLeast(16)
        val maxSentenceWords = (cppMinWords + 16).coerceAtLeast(24)

        val gen = if (spec.architecture == EngineArchitecture.ZIPVOICE_CLONE || voice.sourceType == VoiceSourceType.CLONED) {
            if (voice.refAudioPath.isEmpty() || !File(voice.refAudioPath).exists()) {
                throw IllegalStateException("克隆音色缺少参考音频文件")
            }
            val promptCacheKey = "${voice.refAudioPath}|v14"
            // The decoded reference and its timbre profile are computed together on a cache miss;
            // the check below refills the timbre if only that cache evicted its entry.
            val promptClip = refAudioCache.get(promptCacheKey) ?: run {
                val fresh = AudioProcessor.readWavToMono24k(File(voice.refAudioPath))
                val stable = AudioProcessor.sanitizeClonePromptSamples(fresh.samples, fresh.sampleRate)
                DecodedAudioClip(stable, fresh.sampleRate).also {
                    refAudioCache.put(promptCacheKey, it)
                    AudioProcessor.computeReferenceTimbreProfile(it.samples, it.sampleRate)?.let { timbre ->
                        refTimbreCache.put(voice.refAudioPath, timbre)
                    }
                }
            }
            if (refTimbreCache.get(voice.refAudioPath) == null) {
                AudioProcessor.computeReferenceTimbreProfile(promptClip.samples, promptClip.sampleRate)?.let {
                    refTimbreCache.put(voice.refAudioPath, it)
                }
            }
            // Fall back to ASR, then to a fixed sentence, when the reference text is blank.
            val fullCleanRefText = NovelTextSplitter.restoreTranscriptCommasFromAudioPauses(
                voice.refText,
                promptClip.samples,
                promptClip.sampleRate
            ).ifBlank {
                runCatching { recognizeSamples16kLocked(promptClip.samples) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "你好，今天天气真不错。"
            }

            val runtimePrompt = getOrBuildFastRuntimePromptLocked(voice, promptClip, fullCleanRefText)
            val cloneGuidance = database.cloneGuidanceScaleFlow.value
            // The clone step setting is clamped to 2 through 6 before it picks the time shift, and
            // speed 1.0 and speaker 0 are passed because clone speed is applied afterwards by
            // time-stretching in runNeuralSegmentLocked.
            val cloneSteps = (overrideSteps ?: database.cloneStepsFlow.value).coerceIn(2, 6)

            val cloneShift = optimalTShiftForSteps(cloneSteps)

            GenerationConfig(
                silence_scale = 1.0f,
                speed = 1.0f,
                sid = 0,
                reference_audio = runtimePrompt.samples,
                reference_sample_rate = runtimePrompt.sampleRate,
                reference_text = runtimePrompt.refText,
                num_steps = cloneSteps,
                extra = mapOf(
                    "min_words_in_sentence" to minSentenceWords.toString(),
                    "max_words_in_sentence" to maxSentenceWords.toString(),
                    "guidance_scale" to cloneGuidance.toString(),
                    "num_steps" to cloneSteps.toString(),
                    "t_shift" to cloneShift.toString()
                )
            )
        } else {
            // Non-clone voices get their pause scale clamped to 0.06 to 0.5, plus the
            // pitch-compensated speed and the clamped speaker.
            GenerationConfig(
                silence_scale = voice.pauseScale.coerceIn(0.06f, 0.5f),
                speed = generationSpeed,
                sid = sid,
                extra = null
            )
        }
        return tts to gen
    }

    /**
     * A fallback ladder that never throws. The first attempt is kept only if it is cacheable. If
     * it threw, the pack's engine is dropped so the next attempt reloads it. Then
     * punctuation-stripped text ending in "。" is tried, then the same text on a preset from a
     * different pack (marked non-cacheable). The last resort is 60 ms of silence: 1,440 samples at
     * 24 kHz. Text with no letters or digits goes straight to that silence.
     */
    internal fun runNeuralSegmentSafeLocked(
        text: String,
        profile: VoiceProfile,
        externalSpeed: Float,
        forceSampleRate: Int?,
        tailKeepMs: Int,
        overrideCloneSteps: Int? = null
    ): CachedAudioItem {
        val firstResult = runCatching {
            runNeuralSegmentLocked(text, profile, externalSpeed, forceSampleRate, tailKeepMs, overrideCloneSteps)
        }
        val first = firstResult.getOrNull()
        if (first != null && first.cacheable) return first

        // 合成抛出异常时释放该语音包的引擎，重试时会重新加载
        firstResult.exceptionOrNull()?.let { e ->
            Log.w(
                "SherpaTtsManager",
                "Clause synth failed on pack=${profile.packId}, resetting engine & retrying: ${e.message}"
            )
            runCatching {
                loadedEngines.remove(profile.packId)?.tts?.release()
            }
        }

        // 只保留字母、数字和 CJK 字符，补句号后重试
        val cleaned = text
            .filter { it.isLetterOrDigit() || it in '\u4E00'..'\u9FFF' }
            .trim()
        if (cleaned.isNotEmpty()) {
            val padded = "$cleaned。"
            val second = runCatching {
                runNeuralSegmentLocked(padded, profile, externalSpeed, forceSampleRate, tailKeepMs, overrideCloneSteps)
            }.getOrNull()
            if (second != null && second.cacheable) return second

            resolveAnyInstalledPresetProfile()?.let { preset ->
                if (preset.packId != profile.packId) {
                    val fallback = runCatching {
                        runNeuralSegmentLocked(padded, preset, externalSpeed, forceSampleRate, tailKeepMs, null)
                    }.getOrNull()
                    if (fallback != null) return fallback.copy(cacheable = false)
                }
            }
        }

        val sampleRate = forceSampleRate ?: PLAYBACK_SAMPLE_RATE
        val shortSilence = ShortArray((sampleRate * 0.06f).toInt())
        return CachedAudioItem(shortSilence, sampleRate, cacheable = false)
    }

    private fun runNeuralSegmentLocked(
        text: String,
        profile: VoiceProfile,
        externalSpeed: Float,
        forceSampleRate: Int?,
        tailKeepMs: Int,
        overrideCloneSteps: Int? = null
    ): CachedAudioItem {
        val isClone = isCloneProfile(profile)
        // Clone and non-clone voices get different text formatting; when formatting leaves
        // nothing, 40 ms of non-cacheable silence is returned without running the engine.
        val formatted = if (isClone) NovelTextSplitter.formatChunkForZipVoice(text) else NovelTextSplitter.transliterateEnglishForZipVoice(text)
        if (formatted.isBlank()) {
            val sampleRate = forceSampleRate ?: PLAYBACK_SAMPLE_RATE
            val shortSilence = ShortArray((sampleRate * 0.04f).toInt())
            return CachedAudioItem(shortSilence, sampleRate, cacheable = false)
        }

        val (preparedText, isSingleCharExpanded) = if (isClone) NovelTextSplitter.expandStandaloneSingleCharForZipVoice(formatted) else Pair(formatted, false)

        // The word count has a floor of 6, so short clauses still get the minimum sentence window
        // in prepareTtsAndConfigLocked.
        val wordCount = NovelTextSplitter.countCppZipVoiceWords(preparedText).coerceAtLeast(6)
        val (currentTts, config) = prepareTtsAndConfigLocked(profile, externalSpeed, wordCount, overrideCloneSteps)

        val startTime = System.nanoTime()
        val audio = currentTts.generateWithConfig(preparedText, config)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Durations are reported to the performance hint session with a 20 ms floor; the
            // session is absent when the worker thread could not create it.
            val actualWorkNs = (System.nanoTime() - startTime).coerceAtLeast(20_000_000L) // 最小 20ms 报告单元
            runCatching { 
                adpfHintSession?.reportActualWorkDuration(actualWorkNs) 
            }
        }
        // The output's own rate is used when it is positive, otherwise the engine's rate, raised
        // to at least 24,000.
        val generatedSampleRate = if (audio.sampleRate > 0) audio.sampleRate else currentTts.sampleRate().coerceAtLeast(24000)
        if (audio.samples.isEmpty()) {
            val sampleRate = forceSampleRate ?: generatedSampleRate
            val shortSilence = ShortArray((sampleRate * 0.05f).toInt())
            return CachedAudioItem(shortSilence, sampleRate, cacheable = false)
        }

        // 单字被扩展为自配对文本时，从生成音频中取出单个音节
        val trimmedSamples = if (isSingleCharExpanded) {
            AudioProcessor.extractSingleSyllableFromSelfPair(audio.samples, generatedSampleRate)
        } else {
            audio.samples
        }

        // Edge silence is trimmed with a clone or non-clone setting, keeping tailKeepMs of
        // trailing pause for the clause boundary.
        var cleanedSamples = AudioProcessor.trimGeneratedEdgeSilence(
            trimmedSamples,
            generatedSampleRate,
            if (isClone) 24 else 12,
            tailKeepMs
        )
        // Clone output has long internal pauses compacted and is matched to the reference timbre;
        // the callback stores the updated EQ state for the next clause.
        if (isClone) {
            cleanedSamples = AudioProcessor.compactGeneratedInternalPauses(
                cleanedSamples, generatedSampleRate, 190, 440
            )
            // 克隆音色向参考音频对齐，并回写更新后的锚点 EQ
            val refProfile = refTimbreCache.get(profile.refAudioPath)
            if (refProfile != null) {
                cleanedSamples = AudioProcessor.matchClonedTimbreToReference(
                    cleanedSamples, refProfile, generatedSampleRate,
                    anchorEqCache[profile.refAudioPath]
                ) { anchorEqCache[profile.refAudioPath] = it }
            }
        }
        if (isClone) {
            val targetSpeed = (profile.speed * externalSpeed).coerceIn(0.45f, 2.50f)
            // 后级变调会改变时长，这里按音高比例预先补偿语速
            val pitchRatio = if (Math.abs(profile.pitchSemitones) >= 0.05f) Math.pow(2.0, profile.pitchSemitones / 12.0).toFloat() else 1.0f
            // Example: voice speed 1.0 times external 1.2 with +2 semitones gives 1.2 / 1.122 ≈
            // 1.07 as the stretch factor, clamped to 0.45 to 2.60.
            val stageSpeed = targetSpeed / pitchRatio
            cleanedSamples = AudioProcessor.timeStretchWsola(cleanedSamples, generatedSampleRate, stageSpeed.coerceIn(0.45f, 2.60f))
        }

        val targetSampleRate = forceSampleRate ?: generatedSampleRate
        // Resampling happens only when an earlier clause forced a different rate; the result is
        // cacheable only when post-processing leaves samples.
        val resampledSamples = if (targetSampleRate != generatedSampleRate) {
            AudioProcessor.resampleSinc(cleanedSamples, generatedSampleRate, targetSampleRate)
        } else {
            cleanedSamples
        }
        val finalShorts = AudioProcessor.applyPostDspToPcm16(resampledSamples, profile.pitchSemitones, profile.warmthEq)
        return CachedAudioItem(finalShorts, targetSampleRate, finalShorts.isNotEmpty())
    }

    fun saveItemToDiskCacheAsync(key: String, item: CachedAudioItem) {
        // Non-cacheable and empty items are never written. An existing file for the key is left
        // alone, because the same key always stands for the same audio.
        if (!item.cacheable || item.pcm16.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            val cacheFile = java.io.File(diskCacheDir, "$key.wav")
            if (cacheFile.exists()) return@launch
            // The nanoTime suffix keeps concurrent writers apart. Writing a temp file first and
            // then renaming it means readers never see a half-written WAV, and trimming runs only
            // after a successful rename.
            val tempFile = java.io.File(diskCacheDir, "$key.${System.nanoTime()}.tmp")
            try {
                runCatching {
                    tempFile.writeBytes(AudioProcessor.encodeWavBytes(item.pcm16, item.sampleRate))
                    if (tempFile.renameTo(cacheFile)) {
                        trimDiskCacheIfNeeded()
                    }
                }
            } finally {
                if (tempFile.exists()) runCatching { tempFile.delete() }
            }
        }
    }

    /**
     * A single chunk is returned as the same array, not a copy; an empty list yields an empty
     * array.
     */
    fun concatShortArrays(chunks: List<ShortArray>): ShortArray {
        if (chunks.size == 1) return chunks[0]
        val totalLen = chunks.sumOf { it.size }
        val result = ShortArray(totalLen)
        var pos = 0
        for (chunk in chunks) {
            chunk.copyInto(result, pos)
            pos += chunk.size
        }
        return result
    }

  /**
   * A cached engine is reused only if it was built with the current thread setting; otherwise it
   * is released and rebuilt. Optional resources (dict, espeak data) become empty strings, while
   * lexicons and rule files are sorted by name and joined with commas. The new engine is inserted
   * after trimming, so the access-ordered map holds at most two.
   */
  private fun getOrLoadStandardEngine(packId: String, arch: EngineArchitecture): OfflineTts {
    val currentThreads = database.cpuThreadsFlow.value
    loadedEngines[packId]?.let { entry ->
      if (entry.threads == currentThreads) {
        return entry.tts
      }
      entry.tts.release()
      loadedEngines.remove(packId)
    }

    // 加载新引擎前先腾出缓存位置
    trimEngineCacheBeforeInsert()

    val files = packManager.getPackDir(packId).walkTopDown().toList()
    val tokens = files.firstOrNull { it.isFile && it.name == "tokens.txt" }
      ?.absolutePath ?: error("人声包缺少 tokens.txt: $packId")

    // 提取 dict 目录
    val dictDir = files.firstOrNull { it.isDirectory && it.name == "dict" }
      ?.absolutePath ?: ""

    val lexicon = files.filter { it.isFile && it.name.startsWith("lexicon") && it.extension == "txt" }
      .sortedBy { it.name }
      .joinToString(",") { it.absolutePath }
      
    // 收集 ruleFsts 参数所需的 .fst 文件
    val ruleFsts = files.filter { it.isFile && it.extension == "fst" }
      .sortedBy { it.name }
      .joinToString(",") { it.absolutePath }

    // 收集 ruleFars 参数所需的 .far 文件
    val ruleFars = files.filter { it.isFile && it.extension == "far" }
      .sortedBy { it.name }
      .joinToString(",") { it.absolutePath }

    val espeakDir = files.firstOrNull { it.isDirectory && it.name == "espeak-ng-data" }
      ?.absolutePath ?: ""

    val modelConfig = when (arch) {
      EngineArchitecture.ZIPVOICE_CLONE -> {
        // ZipVoice 引擎：使用 ZipVoice 专用模型配置
        val isDistillEngine = packId == "zipvoice-distill-fp32"

        // distill 包优先选用非 int8 的模型文件
        val encoderFile = (if (isDistillEngine) files.firstOrNull { it.isFile && it.name.contains("encoder") && !it.name.contains("int8") && it.extension == "onnx" } else null)
          ?: files.firstOrNull { it.isFile && it.name.contains("encoder") && it.extension == "onnx" }
          ?: error("克隆引擎包缺少 encoder.onnx")
          
        val decoderFile = (if (isDistillEngine) files.firstOrNull { it.isFile && it.name.contains("decoder") && !it.name.contains("int8") && it.extension == "onnx" } else null)
          ?: files.firstOrNull { it.isFile && it.name.contains("decoder") && it.extension == "onnx" }
          ?: error("克隆引擎包缺少 decoder.onnx")
          
        val vocosFile = files.firstOrNull { it.isFile && it.name.contains("vocos") && it.extension == "onnx" }
          ?: error("克隆引擎包缺少 vocos 声码器文件")

        var mConfig = OfflineTtsModelConfig()
        mConfig.zipvoice = OfflineTtsZipVoiceModelConfig(
          tokens = tokens,
          encoder = encoderFile.absolutePath,
          decoder = decoderFile.absolutePath,
          vocoder = vocosFile.absolutePath,
          lexicon = lexicon,
          guidanceScale = database.cloneGuidanceScaleFlow.value
        )
        mConfig.debug = false
        mConfig.numThreads = currentThreads
        mConfig.provider = "cpu"
        mConfig
      }
      else -> {
        // Any non-clone architecture uses the first ONNX file found in the pack, wherever it sits
        // in the tree.
        val modelFile = files.firstOrNull { it.isFile && it.extension == "onnx" }
          ?: error("人声包缺少 ONNX 模型: $packId")
          
        var mConfig = OfflineTtsModelConfig()
        // 其余架构使用 vits 配置槽
        mConfig.vits = OfflineTtsVitsModelConfig(
          model = modelFile.absolutePath,
          lexicon = lexicon,
          tokens = tokens,
          dataDir = espeakDir,
          dictDir = dictDir,
        )
        mConfig.debug = false
        mConfig.numThreads = currentThreads
        mConfig.provider = "cpu"
        mConfig
      }
    }

    val ttsConfig = OfflineTtsConfig(
      model = modelConfig,
      ruleFsts = ruleFsts,
      ruleFars = ruleFars,
      silenceScale = 0.14f,
    )
    val tts = OfflineTts(config = ttsConfig)
    loadedEngines[packId] = LoadedEngineEntry(packId, currentThreads, tts)
    return tts
  }

  private fun trimEngineCacheBeforeInsert() {
    // This keeps at most two engines once the new one is inserted. The LinkedHashMap is in
    // access order, so the first entry is the least recently used engine.
    while (loadedEngines.size >= 2) {
      val firstKey = loadedEngines.entries.first().key
      val entry = loadedEngines.remove(firstKey)
      entry?.tts?.release()
    }
  }

  /** 仅清理 playback-cache 中的 WAV 文件，不动模型缓存（OfflineTts 实例） */
  private fun trimDiskCacheIfNeeded() {
    val wavFiles = diskCacheDir.listFiles()
      ?.filter { it.isFile && it.extension == "wav" }
      ?: return
    // Example: 160 MiB of WAVs exceeds 150 MiB, so files are deleted oldest first until the total
    // is at or below 112.5 MiB. A failed delete does not reduce the count, and the remaining size
    // is always published.
    var diskCacheBytes = wavFiles.sumOf { it.length() }
    if (diskCacheBytes > PLAYBACK_WAV_CACHE_MAX_BYTES) {
      val watermark = (PLAYBACK_WAV_CACHE_MAX_BYTES * PLAYBACK_WAV_TRIM_WATERMARK_RATIO).toLong()
      // 从最旧的文件开始删除，直到低于水位线
      for (file in wavFiles.sortedBy { it.lastModified() }) {
        val size = file.length()
        if (file.delete()) {
          diskCacheBytes -= size
        }
        if (diskCacheBytes <= watermark) break
      }
    }
    _pageCacheSizeMb.value = diskCacheBytes / (1024.0 * 1024.0)
  }

  // ── ASR 语音识别 ──

  private fun createParaformerRecognizer(): OfflineRecognizer {
    val asrDir = packManager.getPackDir("paraformer-zh-small")

    val files = asrDir.walkTopDown().filter { it.isFile }.toList()
    // Prefers the int8 model by name and falls back to any ONNX file; features are 16 kHz with 80
    // dimensions, matching the resampling in recognizeSamples16kLocked.
    val modelFile = files.firstOrNull { it.name == "model.int8.onnx" }
      ?: files.firstOrNull { it.extension == "onnx" }
      ?: throw IllegalStateException("识别包缺少 ONNX 模型")
    val tokensFile = files.firstOrNull { it.name == "tokens.txt" }
      ?: throw IllegalStateException("识别包缺少 tokens.txt")

    var featConfig = FeatureConfig()
    featConfig.sampleRate = 16000
    featConfig.featureDim = 80

    var modelConfig = OfflineModelConfig()
    modelConfig.paraformer = OfflineParaformerModelConfig(
      model = modelFile.absolutePath,
    )
    modelConfig.tokens = tokensFile.absolutePath
    modelConfig.modelType = "paraformer"
    modelConfig.numThreads = 2
    modelConfig.debug = false
    modelConfig.provider = "cpu"

    var config = OfflineRecognizerConfig()
    config.featConfig = featConfig
    config.modelConfig = modelConfig

    return OfflineRecognizer(config = config)
  }

  /** 生成子音色的指纹，任一影响合成结果的参数变化都会改变指纹 */
  private fun buildSubVoiceFingerprint(voiceId: String): String {
    // A blank id gives an empty string, and an id that no longer resolves gives the id itself.
    // Otherwise the result joins every setting that shapes the sub-voice's audio, including the
    // reference's modification time and its transcript's hash.
    if (voiceId.isBlank()) {
      return ""
    }
    val profile: VoiceProfile = database.findVoiceById(voiceId) ?: return voiceId
    val refAudioModified = if (profile.refAudioPath.isNotEmpty()) File(profile.refAudioPath).lastModified() else 0L
    return "${profile.id}:${profile.packId}:${profile.primarySid}:${profile.speed}" +
      ":${profile.pitchSemitones}:${profile.warmthEq}:$refAudioModified:" +
      "${profile.refText.hashCode()}"
  }

    /**
     * MD5 cache key for a fully synthesized paragraph. Covers every voice and clone setting
     * that affects the output, including the reference audio's modification time and, for
     * multi-role voices, the fingerprints of the narrator and dialogue sub-voices.
     */
    internal fun buildFullParagraphCacheKey(cleanText: String, p: VoiceProfile, extSpeed: Float): String {
        // Global settings are read when the key is built, so changing the gap, guidance, steps or
        // engine preference produces new keys and older files are left for trimming.
        val paragraphGapMs: Int = database.paragraphGapMsFlow.value
        val guidanceScale: Float = database.cloneGuidanceScaleFlow.value
        val cloneSteps: Int = database.cloneStepsFlow.value
        val enginePref = database.cloneEnginePrefFlow.value.name
        val refAudioModified = if (p.refAudioPath.isNotEmpty()) File(p.refAudioPath).lastModified() else 0L
        val subVoiceFingerprint = if (p.sourceType == VoiceSourceType.MULTI_ROLE) {
            buildSubVoiceFingerprint(p.narratorVoiceId) + "||" + buildSubVoiceFingerprint(p.dialogueVoiceId)
        } else {
            ""
        }
        val raw = "v25|${p.id}|${p.packId}|${p.primarySid}|$enginePref|" +
            "${p.speed}|$extSpeed|${p.pitchSemitones}|${p.warmthEq}|" +
            "${p.refAudioPath}|$refAudioModified|${p.refText}|${p.narratorVoiceId}|" +
            "${p.dialogueVoiceId}|$subVoiceFingerprint|$paragraphGapMs|$guidanceScale|$cloneSteps|" +
            cleanText
        // The result is 32 lowercase hex characters, used both as the RAM key and as the disk file
        // name.
        val digest = MessageDigest.getInstance("MD5").digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Time shift to use for the given number of clone sampling steps; fewer steps shift further. */
    private fun optimalTShiftForSteps(steps: Int): Float {
        // After the 2-to-6 clamp: 2 steps give 0.62, 3 give 0.54, and 4 to 6 give 0.5.
        return when {
            steps <= 2 -> 0.62f
            steps == 3 -> 0.54f
            else -> 0.5f
        }
    }

    /**
     * A prompt clip with the transcript that matches exactly those samples.
     */
    private data class FastPromptAnchor(val samples: FloatArray, val sampleRate: Int, val refText: String)

    /**
     * Records the thread count the engine was built with, so getOrLoadStandardEngine can detect a
     * changed setting.
     */
    private data class LoadedEngineEntry(val packId: String, val threads: Int, val tts: OfflineTts)
}
