/*
 * Produces playback audio for a list of paragraphs, starting at a given index, and feeds it into a
 * channel that a consumer plays in order. For each paragraph it sanitizes the text and looks for a
 * finished paragraph in the RAM cache, then the disk cache. On a miss it splits the text into
 * clauses and synthesizes them one at a time under the manager's engine mutex, sending each chunk
 * as soon as it is ready. When every chunk of a paragraph is cacheable, the chunks are merged and
 * written back to both caches. Errors are reported on the main thread only while the scope is
 * still active, and the channel is closed whenever run ends.
 */
package com.weldetix.app.engine

import android.util.Log
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class SeamlessProducer(
    private val manager: SherpaTtsManager,
    private val profileOverride: VoiceProfile?,
    private val startIndex: Int,
    private val paragraphs: List<String>,
    private val audioQueue: Channel<QueuedPlaybackPiece>,
    private val onError: (String) -> Unit
) {
    /**
     * The caller passes the scope the producer runs in, and ensureActive is checked before every
     * paragraph and every clause, so cancellation stops the work between synthesis calls rather
     * than during one.
     */
    suspend fun run(scope: CoroutineScope) {
        try {
            // The profile is resolved once for the whole run; a null result throws, which the
            // catch reports before the queue is closed.
            val profile = manager.resolvePlayableProfile(profileOverride)
                ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")

            for (idx in startIndex until paragraphs.size) {
                scope.ensureActive()
                val rawPara = paragraphs[idx]
                val cleanedText = NovelTextSplitter.sanitize(rawPara, manager.database.cleanSymbolsFlow.value)
                // A paragraph that sanitizes to empty text sends nothing, so the consumer never
                // sees its index.
                if (cleanedText.isEmpty()) continue

                val speed = 1.0f
                val parCacheKey = manager.buildFullParagraphCacheKey(cleanedText, profile, speed)

                // A cache hit sends the whole paragraph as one piece that opens the paragraph and
                // skips synthesis.
                var fullItem = manager.ramAudioCache.get(parCacheKey) ?: manager.readDiskCachedParagraph(parCacheKey)
                if (fullItem != null) {
                    audioQueue.send(QueuedPlaybackPiece(idx, isFirstChunkOfParagraph = true, pcm16 = fullItem.pcm16, sampleRate = fullItem.sampleRate))
                    continue
                }

                // The first synthesized chunk fixes the sample rate; later chunks ask for the same rate
                var isFirstChunk = true
                val synthStartMs = System.currentTimeMillis()
                // The pause length is read once per paragraph, so every clause of the paragraph
                // uses the same value even if the setting changes mid-paragraph.
                val currentPauseMs = manager.database.paragraphGapMsFlow.value
                val chunksList = mutableListOf<ShortArray>()
                // This default rate matters only if no chunk is synthesized, and in that case
                // nothing is sent or cached.
                var nativeRate = SherpaTtsManager.PLAYBACK_SAMPLE_RATE
                // The merged paragraph is only cached when every chunk is cacheable
                var cacheable = true
                when (profile.sourceType) {
                    VoiceSourceType.MULTI_ROLE -> {
                        val (narratorProfile, dialogueProfile) = manager.resolveMultiRolePair(profile)
                            ?: throw IllegalStateException("请先下载至少一款离线人声包")
                        val parts = NovelTextSplitter.splitNarratorAndDialogue(cleanedText)
                        parts.forEachIndexed { segIdx, seg ->
                            val profToUse = if (seg.isDialogue) dialogueProfile else narratorProfile
                            // This is true only for the opening segment of the starting paragraph,
                            // when there is more than one paragraph and the segment counts more
                            // than 32 words. For example, a 40-word segment at startIndex in a
                            // 5-paragraph run gives true.
                            val longFirstSegment = paragraphs.size > 1 && idx == startIndex && isFirstChunk &&
                                NovelTextSplitter.countZipVoiceWords(seg.text) > 32
                            val segClauses = if (manager.isCloneProfile(profToUse)) {
                                NovelTextSplitter.splitForZipVoiceClauses(seg.text, manager.optimalZipVoiceMaxWords(profToUse), longFirstSegment)
                            } else {
                                // The first-clause flag stays true only until the starting
                                // paragraph has produced a chunk. 42 is the length limit passed to
                                // the streaming splitter.
                                NovelTextSplitter.splitIntoStreamingClauses(seg.text, idx == startIndex && isFirstChunk, 42)
                            }
                            segClauses.forEachIndexed { clauseIdx, clause ->
                                scope.ensureActive()
                                // In multi-role mode, the last clause is the final clause of the
                                // final segment, not of each segment. Only the paragraph's true
                                // end is flagged for the tail computation.
                                val isLastClause = segIdx == parts.lastIndex && clauseIdx == segClauses.lastIndex
                                val tailKeepMs = manager.computeClauseTailKeepMs(clause, isLastClause, currentPauseMs, true)
                                val pcmAudio = manager.engineMutex.withLock {
                                    // The first call passes null for the rate, and later calls
                                    // pass the rate the first chunk returned, so all chunks of the
                                    // paragraph share one sample rate.
                                    manager.runNeuralSegmentSafeLocked(clause, profToUse, profile.speed, if (isFirstChunk) null else nativeRate, tailKeepMs)
                                }
                                if (isFirstChunk) {
                                    nativeRate = pcmAudio.sampleRate
                                    if (idx == startIndex) {
                                        manager._lastSynthLatencyMs.value = System.currentTimeMillis() - synthStartMs
                                    }
                                }
                                cacheable = cacheable && pcmAudio.cacheable
                                chunksList.add(pcmAudio.pcm16)
                                // send suspends while the channel is full, which paces synthesis
                                // to playback. Playback can begin after the first clause.
                                audioQueue.send(QueuedPlaybackPiece(idx, isFirstChunk, pcmAudio.pcm16, nativeRate))
                                isFirstChunk = false
                            }
                        }
                    }
                    else -> {
                        // This is the same threshold as the multi-role case, but it is counted
                        // over the whole paragraph.
                        val longFirstParagraph = paragraphs.size > 1 && idx == startIndex &&
                            NovelTextSplitter.countZipVoiceWords(cleanedText) > 32
                        val streamClauses = if (manager.isCloneProfile(profile)) {
                            NovelTextSplitter.splitForZipVoiceClauses(cleanedText, manager.optimalZipVoiceMaxWords(profile), longFirstParagraph)
                        } else {
                            NovelTextSplitter.splitIntoStreamingClauses(cleanedText, idx == startIndex, 42)
                        }
                        streamClauses.forEachIndexed { clauseIdx, clause ->
                            scope.ensureActive()
                            val isLastClause = clauseIdx == streamClauses.lastIndex
                            val tailKeepMs = manager.computeClauseTailKeepMs(clause, isLastClause, currentPauseMs, true)
                            val pcmAudio = manager.engineMutex.withLock {
                                manager.runNeuralSegmentSafeLocked(clause, profile, speed, if (isFirstChunk) null else nativeRate, tailKeepMs)
                            }
                            if (isFirstChunk) {
                                nativeRate = pcmAudio.sampleRate
                                if (idx == startIndex) {
                                    manager._lastSynthLatencyMs.value = System.currentTimeMillis() - synthStartMs
                                }
                            }
                            cacheable = cacheable && pcmAudio.cacheable
                            chunksList.add(pcmAudio.pcm16)
                            audioQueue.send(QueuedPlaybackPiece(idx, isFirstChunk, pcmAudio.pcm16, nativeRate))
                            isFirstChunk = false
                        }
                    }
                }
                if (chunksList.isNotEmpty() && cacheable) {
                    // The chunks are merged in the order they were sent, so a later cache hit
                    // plays the same audio as one continuous piece.
                    val mergedPara = manager.concatShortArrays(chunksList)
                    val parCachedItem = CachedAudioItem(mergedPara, nativeRate, true)
                    manager.ramAudioCache.put(parCacheKey, parCachedItem)
                    manager.saveItemToDiskCacheAsync(parCacheKey, parCachedItem)
                }
            }
        } catch (e: Exception) {
            // After cancellation the scope is no longer active, so the cancellation exception is
            // neither logged nor passed to onError.
            if (scope.isActive) {
                Log.e("SherpaTtsManager", "Seamless producer error", e)
                withContext(Dispatchers.Main) {
                    // A null exception message is passed on as an empty string.
                    onError(e.message ?: "")
                }
            }
        } finally {
            // Closing in finally ends the consumer's receive loop after success, failure or
            // cancellation alike.
            audioQueue.close()
        }
    }
}
