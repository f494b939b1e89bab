package com.weldetix.app.engine

import android.content.Context
import android.util.LruCache
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoiceProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SherpaTtsManager(private val context: Context) {
    val database = VoiceDatabase(context)

    /**
     * With SupervisorJob, one failed child does not cancel the others; uncaught errors go to the
     * report handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
            reportSynthesisThrowable(throwable, "主协程域")
        }
    )

    // 全局合成排队：互斥锁加单线程调度器，保证同一时间只有一次底层推理
    private val paragraphSynthMutex = Mutex()
    private val synthDispatcher = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "VoxicaTTS-Synth-Engine").apply { priority = Thread.MAX_PRIORITY - 1 }
    }.asCoroutineDispatcher()

    // 段落音频内存缓存（磁盘缓存见 readDiskCachedParagraph）
    private val ramAudioCache = object : LruCache<String, CachedAudioItem>(10) {}

    internal val _lastSynthLatencyMs = MutableStateFlow(0L)

    // 正在合成中的段落，同一键的并发请求共享同一个结果
    private val inFlightParagraphs = ConcurrentHashMap<String, Deferred<CachedAudioItem>>()

    suspend fun synthesizeForSystemTts(
        rawText: String,
        profileOverride: VoiceProfile?,
        externalSpeedMultiplier: Float,
        isCancelled: () -> Boolean
    ): CachedAudioItem? = withContext(Dispatchers.Default) {
        touchBackgroundKeepAwake()
        if (isCancelled()) return@withContext null
        // This throws when no playable profile can be resolved.
        val p = resolvePlayableProfile(profileOverride) ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")
        val cleanText = NovelTextSplitter.sanitize(rawText, database.cleanSymbolsFlow.value)
        if (cleanText.isEmpty()) {
            // Blank text yields 1200 samples at 24000 Hz, which is 50 ms of silence, and it is
            // marked non-cacheable.
            return@withContext CachedAudioItem(ShortArray(1200), 24000, cacheable = false)
        }
        val key = buildFullParagraphCacheKey(cleanText, p, externalSpeedMultiplier)

        ramAudioCache.get(key)?.let { return@withContext it }

        readDiskCachedParagraph(key)?.let { return@withContext it }

        // This early check only saves allocating a deferred; the putIfAbsent below is what makes a
        // single caller the synthesizer for a key.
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
                rootProfile = p,
                externalSpeedMultiplier = externalSpeedMultiplier,
                isCancelled = isCancelled
            )
            if (synthesizedItem == null) {
                // Cancelling the deferred makes callers awaiting this key get a cancellation
                // instead of waiting forever.
                deferred.cancel()
                return@withContext null
            }
            // Timing starts before the mutex is taken, so this latency includes time spent queued
            // behind other paragraphs.
            _lastSynthLatencyMs.value =
                System.currentTimeMillis() - generationStartTime

            if (synthesizedItem.cacheable) {
                ramAudioCache.put(key, synthesizedItem)
                saveItemToDiskCacheAsync(key, synthesizedItem)
            }
            deferred.complete(synthesizedItem)
            synthesizedItem
        } catch (throwable: Throwable) {
            // Waiters receive the same failure before it is rethrown to this caller.
            deferred.completeExceptionally(throwable)
            throw throwable
        } finally {
            // The two-argument remove only drops this call's own entry, so a newer request under
            // the same key stays registered.
            inFlightParagraphs.remove(key, deferred)
        }
    }
    suspend fun getOrSynthesizeParagraphCached(
        cleanText: String,
        rootProfile: VoiceProfile?,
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
            ) ?: CachedAudioItem(ShortArray(1200), 24000, cacheable = false)

            _lastSynthLatencyMs.value =
                System.currentTimeMillis() - generationStartTime

            if (synthesizedItem.cacheable) {
                ramAudioCache.put(key, synthesizedItem)
                saveItemToDiskCacheAsync(key, synthesizedItem)
            }
            deferred.complete(synthesizedItem)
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
        rootProfile: VoiceProfile?,
        externalSpeedMultiplier: Float,
        isCancelled: () -> Boolean = { false }
    ): CachedAudioItem? {
        return paragraphSynthMutex.withLock {
            // Cancellation is checked again after the lock is acquired, so a request cancelled
            // while queued skips inference.
            if (isCancelled()) return@withLock null
            withContext(synthDispatcher) {
                synthesizeParagraphOnDispatcher(
                    manager = this@SherpaTtsManager,
                    rootProfile = rootProfile,
                    cleanText = cleanText,
                    isCancelled = isCancelled,
                    externalSpeedMultiplier = externalSpeedMultiplier
                )
            }
        }
    }
}
