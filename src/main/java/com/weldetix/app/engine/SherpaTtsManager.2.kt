package com.weldetix.app.engine

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.LruCache
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.data.EngineArchitecture
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SherpaTtsManager(
    internal val context: Context,
    internal val database: VoiceDatabase,
    private val scope: CoroutineScope
) {
    private val packManager = VoicePackManager(context)
    internal val engineMutex = Mutex()
    private val keepAwakeLock = Any()
    private var cpuWakeLock: PowerManager.WakeLock? = null
    private var loadedAsr: OfflineRecognizer? = null

    private val loadedEngines = LinkedHashMap<String, LoadedEngineEntry>()

    private lateinit var refAudioCache: LruCache<String, DecodedAudioClip>
    private lateinit var fastPromptCache: LruCache<String, FastPromptAnchor>
    private lateinit var refTimbreCache: LruCache<String, ReferenceTimbreProfile>
    private val anchorEqCache = ConcurrentHashMap<String, FloatArray>()
    internal lateinit var ramAudioCache: LruCache<String, CachedAudioItem>
    private lateinit var diskCacheDir: File
    private val _pageCacheSizeMb = MutableStateFlow(0.0)

    @Volatile private var estimatedSystemSpeakerFreeAtMs: Long = 0L

    fun notifySystemTtsStopped() {
        // Zero means the next queued PCM starts counting from the current time instead of after a
        // stale estimate.
        estimatedSystemSpeakerFreeAtMs = 0L
    }

    private fun recordSystemTtsQueuedPcm(sampleCount: Int, sampleRate: Int) {
        if (sampleCount <= 0 || sampleRate <= 0) {
            return
        }
        // Multiplying by 1000L first keeps the math in Long, so a large sampleCount cannot
        // overflow Int and whole-millisecond precision is kept.
        val durationMs = sampleCount * 1000L / sampleRate.toLong()
        val now = SystemClock.elapsedRealtime()
        // Queued audio stacks after whatever is still playing. If the speaker is already free,
        // timing starts from now. For example, 48000 samples at 24000 Hz adds 2000 ms to max(now,
        // previous).
        estimatedSystemSpeakerFreeAtMs = max(now, estimatedSystemSpeakerFreeAtMs) + durationMs
    }

    internal fun optimalZipVoiceMaxWords(profile: VoiceProfile): Int {
        val localRefDuration = getReferenceDurationSec(profile.refAudioPath)
        // A missing or header-only file yields 0 s and so gets the larger limit of 42. References
        // longer than 6.5 s get 34.
        return if (localRefDuration > 6.5f) 34 else 42
    }

    suspend fun unloadPack(packId: String) {
        engineMutex.withLock {
            loadedEngines.remove(packId)?.tts?.release()
            if (packId == "paraformer-zh-small") {
                loadedAsr?.release()
                loadedAsr = null
            }
        }
    }

    fun invalidateRefAudioCache(path: String) {
        if (path.isEmpty()) return
        // These three caches are cleared completely, not just for this path. Only anchorEqCache is
        // removed by path.
        refAudioCache.evictAll()
        fastPromptCache.evictAll()
        refTimbreCache.evictAll()
        anchorEqCache.remove(path)
    }

    /** 清空 RAM 成片缓存，并在 IO 线程删除磁盘缓存目录中的文件 */
    fun clearPageAudioCache() {
        ramAudioCache.evictAll()
        scope.launch(Dispatchers.IO) {
            val files = diskCacheDir.listFiles()
            files?.forEach { it.delete() }
            // The size is reset even if some deletes failed.
            _pageCacheSizeMb.value = 0.0
        }
    }

    fun getReferenceDurationSec(refAudioPath: String): Float {
        if (refAudioPath.isEmpty()) return 0f
        val refFile = File(refAudioPath)
        if (!refFile.exists() || refFile.length() <= 44) return 0f
        // WAV PCM 16-bit 单声道 24000Hz
        return ((refFile.length() - 44).toFloat() / 48000f).coerceAtLeast(0f)
    }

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
                    // AUTO prefers fp32 only when steps are 4 or more; otherwise it takes int8
                    // first. Each preference falls back to the other installed pack.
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
        // The first installed pack in catalog order is used, excluding ASR and clone packs.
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

    private fun resolveSingleLeafCandidate(candidate: VoiceProfile?): VoiceProfile? {
        val c = candidate ?: return null
        // Multi-role profiles are never leaves, so nesting cannot be resolved here.
        if (c.sourceType == VoiceSourceType.MULTI_ROLE) return null
        return if (isCloneProfile(c)) {
            val refFile = File(c.refAudioPath)
            // A clone needs an existing reference file larger than 100 bytes.
            if (c.refAudioPath.isBlank() || !refFile.exists() || refFile.length() <= 100) {
                null
            } else {
                val preferredClonePack = resolveBestInstalledClonePack() ?: return null
                // The pack is switched on a copy; the stored profile keeps its own packId.
                if (c.packId == preferredClonePack) c else c.copy(packId = preferredClonePack)
            }
        } else {
            if (packManager.isPackInstalled(c.packId)) c else null
        }
    }

    /** 单角色叶子结点解析（不处理多角色） */
    private fun resolveLeafPlayableProfile(requested: VoiceProfile?): VoiceProfile? {
        // Fallback order: the requested voice, then the active voice, then every stored voice in
        // list order, then any installed preset.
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

    internal fun resolveMultiRolePair(rootProfile: VoiceProfile): Pair<VoiceProfile, VoiceProfile>? {
        val narratorVoice = database.findVoiceById(rootProfile.narratorVoiceId)
            ?.takeIf { it.sourceType != VoiceSourceType.MULTI_ROLE }
        val dialogueVoice = database.findVoiceById(rootProfile.dialogueVoiceId)
            ?.takeIf { it.sourceType != VoiceSourceType.MULTI_ROLE }

        val resolvedNarrator = resolveSingleLeafCandidate(narratorVoice)
        val resolvedDialogue = resolveSingleLeafCandidate(dialogueVoice)

        // Each role falls back to the other, so one playable voice is used for both. The result is
        // null only when nothing at all is playable.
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
        val candidate = requested ?: database.findVoiceById(database.activeVoiceIdFlow.value)
        if (candidate != null) {
            if (candidate.sourceType == VoiceSourceType.MULTI_ROLE) {
                // The root multi-role profile is returned as is; its roles are resolved again when
                // needed.
                if (resolveMultiRolePair(candidate) != null) return candidate
            } else {
                val single = resolveSingleLeafCandidate(candidate)
                if (single != null) return single
            }
        }
        return resolveLeafPlayableProfile(null)
    }

    internal fun readDiskCachedParagraph(paragraphKey: String): CachedAudioItem? {
        val file = File(diskCacheDir, "$paragraphKey.wav")
        if (!file.exists() || file.length() <= 44) return null
        return runCatching {
            // Every successful read refreshes the file's modification time.
            file.setLastModified(System.currentTimeMillis())
            val clip = AudioProcessor.readWavToMono24k(file, 180f)
            if (clip.samples.isEmpty()) {
                runCatching { file.delete() }
                // runCatching is inline, so this returns null from the whole function and skips
                // onFailure. That is why the file is deleted here as well.
                return null
            }
            val shorts = ShortArray(clip.samples.size) { index ->
                (clip.samples[index].coerceIn(-1f, 1f) * 32767f).toInt().toShort()
            }
            val item = CachedAudioItem(shorts, clip.sampleRate, true)
            // A disk hit is also stored in the RAM cache.
            ramAudioCache.put(paragraphKey, item)
            item
        }.onFailure {
            // Any read failure deletes the file and reports a cache miss.
            runCatching { file.delete() }
        }.getOrNull()
    }

    fun touchBackgroundKeepAwake(leaseMs: Long = 60_000L) {
        synchronized(keepAwakeLock) {
            // A lease of zero or less releases the lock and drops it, so the next call creates a
            // new one.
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
                // Without reference counting, repeated calls renew the lease and one release frees
                // it.
                setReferenceCounted(false)
            }.also { cpuWakeLock = it }
            runCatching { wakeLock.acquire(leaseMs) }
        }
    }

    companion object
}
