/*
 * Synthesizes one paragraph of text clause by clause, streams each clause's PCM into a channel as
 * soon as it is ready, and completes a deferred with the joined audio once every clause has
 * succeeded. Single-voice profiles split the whole text into clauses. Multi-role profiles first
 * split narration from dialogue and voice each segment with its own profile. Each synthesis call
 * holds the manager's engine mutex. The first clause fixes the sample rate that later clauses are
 * asked for and that is published through the shared atomic reference. Cancellation, an inactive
 * scope or a rejected send stops production and cancels the deferred instead.
 */
package com.weldetix.app.engine

import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock

internal class SystemTtsProducer(
    private val manager: SherpaTtsManager,
    private val rootProfile: VoiceProfile,
    private val cleanText: String,
    private val isCancelled: () -> Boolean,
    private val streamSampleRateRef: AtomicInteger,
    private val pcmChannel: Channel<ShortArray>,
    private val deferred: CompletableDeferred<CachedAudioItem>,
    private val paragraphKey: String,
    private val externalSpeedMultiplier: Float,
) {
    /**
     * Both settings are read once at the start, so changing them during synthesis does not affect
     * this paragraph.
     */
    suspend fun produce(scope: CoroutineScope) {
        val adaptiveEntry = manager.database.fastFirstClauseFlow.value
        val paragraphGapMs = manager.database.paragraphGapMsFlow.value

        val synthStartTime = System.currentTimeMillis()
        var streamSr = SherpaTtsManager.PLAYBACK_SAMPLE_RATE
        var streamSrReady = false
        val parts = ArrayList<ShortArray>()
        // canCacheAll stays true only while every clause result is cacheable. producerCompleted
        // becomes false on any early stop, which later cancels the deferred.
        var canCacheAll = true
        var producerCompleted = true
        var latencyReported = false

        if (rootProfile.sourceType != VoiceSourceType.MULTI_ROLE) {
            val isClone = manager.isCloneProfile(rootProfile)
            val wordCount = NovelTextSplitter.countZipVoiceWords(cleanText)
            // The fast first-clause split applies only to texts over 28 words. For example, a
            // 40-word text with adaptive entry on is split with a limit of 28, while a 20-word
            // text keeps the profile's optimal limit.
            val fastEntry = adaptiveEntry && wordCount > 28
            val clauses = if (isClone) {
                NovelTextSplitter.splitForZipVoiceClauses(
                    cleanText,
                    if (fastEntry) 28 else manager.optimalZipVoiceMaxWords(rootProfile),
                    fastEntry
                )
            } else {
                NovelTextSplitter.splitIntoStreamingClauses(cleanText, adaptiveEntry, 45)
            }
            if (clauses.isEmpty()) {
                // Nothing to speak: emit a short silent buffer so the consumer still gets audio
                val silentItem = CachedAudioItem(ShortArray(960), SherpaTtsManager.PLAYBACK_SAMPLE_RATE, false)
                streamSampleRateRef.set(SherpaTtsManager.PLAYBACK_SAMPLE_RATE)
                pcmChannel.trySend(silentItem.pcm16)
                // The silent item is neither cached nor added to parts, and the method returns
                // before the merge step.
                deferred.complete(silentItem)
                return
            }
            for ((clauseIndex, clause) in clauses.withIndex()) {
                // The check runs before each clause. Breaking here leaves producerCompleted false,
                // so the deferred is cancelled at the end.
                if (!scope.isActive || isCancelled()) {
                    producerCompleted = false
                    break
                }
                val isLastClause = clauseIndex == clauses.lastIndex
                val tailKeepMs = manager.computeClauseTailKeepMs(clause, isLastClause, paragraphGapMs, false)
                val item = manager.engineMutex.withLock {
                    // The first clause passes null so the engine reports its own rate. Every later
                    // clause is requested at that rate so the streamed buffers match.
                    manager.runNeuralSegmentSafeLocked(
                        clause,
                        rootProfile,
                        externalSpeedMultiplier,
                        if (streamSrReady) streamSr else null,
                        tailKeepMs
                    )
                }
                // Later clauses are forced to the sample rate of the first one
                if (!streamSrReady) {
                    streamSr = item.sampleRate
                    streamSampleRateRef.set(streamSr)
                    streamSrReady = true
                }
                if (!latencyReported) {
                    // The latency is measured only up to the end of the first clause, which is the
                    // wait before any audio can be sent.
                    manager._lastSynthLatencyMs.value = System.currentTimeMillis() - synthStartTime
                    latencyReported = true
                }
                canCacheAll = canCacheAll && item.cacheable
                parts.add(item.pcm16)
                // trySend never suspends. If it fails, production stops even though this clause is
                // already in parts, and the partial audio is dropped by cancelling the deferred.
                if (pcmChannel.trySend(item.pcm16).isFailure) {
                    producerCompleted = false
                    break
                }
            }
        } else {
            // When no narrator and dialogue pair resolves, an IllegalStateException propagates out
            // of produce and the deferred is neither completed nor cancelled here.
            val rolePair = manager.resolveMultiRolePair(rootProfile)
                ?: throw IllegalStateException("\u8bf7\u5148\u4e0b\u8f7d\u81f3\u5c11\u4e00\u6b3e\u79bb\u7ebf\u4eba\u58f0\u5305")
            val (narratorProfile, dialogueProfile) = rolePair
            val segments = NovelTextSplitter.splitNarratorAndDialogue(cleanText)
            for ((segmentIndex, segment) in segments.withIndex()) {
                // Checking producerCompleted lets a break in the inner clause loop also end this
                // segment loop.
                if (!producerCompleted || !scope.isActive || isCancelled()) {
                    producerCompleted = false
                    break
                }
                val voiceProfile = if (segment.isDialogue) dialogueProfile else narratorProfile
                val wordCount = NovelTextSplitter.countZipVoiceWords(segment.text)
                // Only the paragraph's first segment gets the fast first-clause split
                val fastEntry = adaptiveEntry && segmentIndex == 0 && wordCount > 20
                val clauses = if (manager.isCloneProfile(voiceProfile)) {
                    NovelTextSplitter.splitForZipVoiceClauses(
                        segment.text,
                        if (fastEntry) 24 else manager.optimalZipVoiceMaxWords(voiceProfile),
                        fastEntry
                    )
                } else {
                    NovelTextSplitter.splitIntoStreamingClauses(segment.text, adaptiveEntry && segmentIndex == 0, 45)
                }
                for ((clauseIndex, clause) in clauses.withIndex()) {
                    if (!scope.isActive || isCancelled()) {
                        producerCompleted = false
                        break
                    }
                    // Only the final clause of the final segment counts as last. Clauses that end
                    // earlier segments get the tail of a mid-paragraph clause.
                    val isLastClause = segmentIndex == segments.lastIndex && clauseIndex == clauses.lastIndex
                    val tailKeepMs = manager.computeClauseTailKeepMs(clause, isLastClause, paragraphGapMs, false)
                    val item = manager.engineMutex.withLock {
                        manager.runNeuralSegmentSafeLocked(
                            clause,
                            voiceProfile,
                            externalSpeedMultiplier * rootProfile.speed,
                            if (streamSrReady) streamSr else null,
                            tailKeepMs
                        )
                    }
                    if (!streamSrReady) {
                        streamSr = item.sampleRate
                        streamSampleRateRef.set(streamSr)
                        streamSrReady = true
                    }
                    if (!latencyReported) {
                        manager._lastSynthLatencyMs.value = System.currentTimeMillis() - synthStartTime
                        latencyReported = true
                    }
                    canCacheAll = canCacheAll && item.cacheable
                    parts.add(item.pcm16)
                    if (pcmChannel.trySend(item.pcm16).isFailure) {
                        producerCompleted = false
                        break
                    }
                }
            }
        }

        // An empty parts list also ends in cancellation, for example when the multi-role split
        // yields no segments.
        if (producerCompleted && parts.isNotEmpty()) {
            val mergedPcms = manager.concatShortArrays(parts)
            val finalItem = CachedAudioItem(mergedPcms, streamSr, canCacheAll)
            // The merged audio is written to the RAM and disk caches under paragraphKey only when
            // every clause was cacheable.
            if (canCacheAll) {
                manager.ramAudioCache.put(paragraphKey, finalItem)
                manager.saveItemToDiskCacheAsync(paragraphKey, finalItem)
            }
            deferred.complete(finalItem)
        } else {
            // Anyone awaiting the deferred sees a cancellation rather than partial audio.
            deferred.cancel()
        }
    }
}
