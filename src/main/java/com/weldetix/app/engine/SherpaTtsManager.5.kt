package com.weldetix.app.engine

import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SherpaTtsManager(
    private val database: VoiceDatabase
) {
    companion object {
        /**
         * Preferred upper length of a streaming clause, in characters.
         */
        private const val STREAM_CLAUSE_MAX_CHARS = 40
        /**
         * Silence appended after every clause except the paragraph's last one.
         */
        private const val MIN_BOUNDARY_TAIL_MS = 22
    }

    private val engineMutex = Mutex()

    /**
     * All synthesis runs on this one thread, so paragraphs from different callers never overlap.
     * The thread is a daemon, so it does not keep the JVM alive.
     */
    private val synthDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sherpa-ne-tts-stream-engine").apply { isDaemon = true }
    }.asCoroutineDispatcher()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _lastSynthLatencyMs = MutableStateFlow(0L)

    private val ramAudioCache = RamAudioCache(PLAYBACK_RAM_CACHE_MAX_MEMORY_BYTES)

    /**
     * Keyed like the RAM and disk caches. A caller that finds a pending entry waits for it instead
     * of starting a second synthesis.
     */
    private val inFlightParagraphs = ConcurrentHashMap<String, Deferred<CachedAudioItem>>()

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
        val profile = resolvePlayableProfile(profileOverride)
            ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")
        val cleanText = NovelTextSplitter.sanitize(
            rawText = rawText,
            cleanSymbols = database.cleanSymbolsFlow.value
        )
        if (cleanText.isEmpty()) {
            // Nothing to speak: emit 60 ms of silence so playback still advances.
            val fallbackSampleRate = 24000
            // 24000 Hz × 0.06 s = 1440 zero samples. The callback's return value is ignored
            // because there is nothing left to stop.
            val fallbackPcm = ShortArray((fallbackSampleRate * 0.06f).toInt())
            onStartSampleRate(fallbackSampleRate)
            onPcmChunk(fallbackPcm, fallbackSampleRate)
            return@withContext
        }

        // The key depends on the cleaned text, the profile and the external speed. A different
        // multiplier never reuses audio.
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

        // await rethrows if that synthesis failed. A hit is delivered as a single chunk, so a
        // false return from onPcmChunk has no effect here.
        inFlightParagraphs[cacheKey]?.let { pendingDeferred ->
            val resultItem = pendingDeferred.await()
            onStartSampleRate(resultItem.sampleRate)
            onPcmChunk(resultItem.pcm16, resultItem.sampleRate)
            return@withContext
        }

        val startTime = System.currentTimeMillis()
        val startedEmission = AtomicBoolean(false)
        val paragraphGapMs = database.paragraphGapMsFlow.value
        var sampleRate = 24000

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
                // Clone profiles are split at complete sentences of up to 38 chars. Other profiles
                // use streaming clauses of up to 40 chars, with forced splits of long runs.
                val clauses = if (isCloneProfile(roleProfile)) {
                    NovelTextSplitter.splitByCompleteSentences(
                        text = segment.text,
                        maxChars = 38,
                    )
                } else {
                    NovelTextSplitter.splitIntoStreamingClauses(
                        text = segment.text,
                        allowLongForcedSplit = true,
                        preferredClauseMaxChars = maxClauseChars
                    )
                }
                for ((cIdx, clause) in clauses.withIndex()) {
                    // Only the very last clause of the paragraph gets the configured paragraph gap.
                    val clauseGapMs = if (segIdx == segments.lastIndex && cIdx == clauses.lastIndex) {
                        paragraphGapMs
                    } else {
                        MIN_BOUNDARY_TAIL_MS
                    }
                    val segmentItem = engineMutex.withLock {
                        runNeuralSegmentSafeLocked(
                            text = clause,
                            profile = roleProfile,
                            speed = externalSpeedMultiplier * profile.speed,
                            sampleRateHint = if (startedEmission.get()) sampleRate else null,
                            appendSilenceMs = clauseGapMs,
                        )
                    }
                    // compareAndSet makes onStartSampleRate fire exactly once. It also makes the
                    // latency cover only the time to the first chunk.
                    if (startedEmission.compareAndSet(false, true)) {
                        sampleRate = segmentItem.sampleRate
                        _lastSynthLatencyMs.value = System.currentTimeMillis() - startTime
                        onStartSampleRate(sampleRate)
                    }
                    // The multi-role path returns without storing anything in the RAM or disk
                    // cache.
                    if (!onPcmChunk(segmentItem.pcm16, sampleRate)) return@withContext
                }
            }
            return@withContext
        }

        val clauses = if (isCloneProfile(profile)) {
            NovelTextSplitter.splitByCompleteSentences(
                text = cleanText,
                maxChars = 38,
            )
        } else {
            NovelTextSplitter.splitIntoStreamingClauses(
                text = cleanText,
                allowLongForcedSplit = true,
                preferredClauseMaxChars = STREAM_CLAUSE_MAX_CHARS
            )
        }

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
                    speed = externalSpeedMultiplier,
                    sampleRateHint = if (startedEmission.get()) sampleRate else null,
                    appendSilenceMs = clauseGapMs,
                )
            }
            if (startedEmission.compareAndSet(false, true)) {
                sampleRate = emittedItem.sampleRate
                _lastSynthLatencyMs.value = System.currentTimeMillis() - startTime
                onStartSampleRate(sampleRate)
            }
            // One non-cacheable clause keeps the whole paragraph out of the cache.
            cacheable = cacheable && emittedItem.cacheable
            cacheableChunks.add(emittedItem.pcm16)
            // Returning here skips the caching below, so a stopped paragraph is never stored
            // partially.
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

}
