/*
 * Synthesizes a whole paragraph into one PCM buffer by splitting it into clauses and running each
 * one through the neural engine in turn, returning null once cancellation is seen. Single-voice
 * profiles split the text directly. Multi-role profiles first split narration from dialogue and
 * voice each part with its own profile. The first clause's sample rate is forced on every later
 * clause so the buffers can be joined, and the result is cacheable only if every clause was.
 */
package com.weldetix.app.engine

import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import kotlinx.coroutines.sync.withLock

suspend fun SherpaTtsManager.synthesizeParagraphClauses(
    rootProfile: VoiceProfile,
    cleanText: String,
    isCancelled: () -> Boolean,
    externalSpeedMultiplier: Float = 1f,
): CachedAudioItem? {
    // Read once, so every clause of this paragraph sizes its kept tail against the same gap.
    val paragraphGap = database.paragraphGapMsFlow.value
    val isMultiRole = rootProfile.sourceType == VoiceSourceType.MULTI_ROLE

    if (!isMultiRole) {
        val isClone = isCloneProfile(rootProfile)
        // Clone profiles split under a word cap from optimalZipVoiceMaxWords. Other profiles split
        // into streaming clauses grouped up to 45.
        val clauses = if (isClone) {
            val cloneCap = optimalZipVoiceMaxWords(rootProfile)
            NovelTextSplitter.splitForZipVoiceClauses(cleanText, cloneCap, fastFirstChunk = false)
        } else {
            NovelTextSplitter.splitIntoStreamingClauses(cleanText, fastFirstClause = false, maxGroupLen = 45)
        }

        val pcmList = ArrayList<ShortArray>(clauses.size)
        // Stays at the playback rate until a clause returns, and is used directly only if no
        // clause ran.
        var currentSampleRate = SherpaTtsManager.PLAYBACK_SAMPLE_RATE
        var firstSampleRateSet = false
        var allCacheable = true

        for ((index, clause) in clauses.withIndex()) {
            if (isCancelled()) return null

            val isLastInDocument = (index == clauses.lastIndex)
            // Single-voice text is one run, so only the final clause counts as the last segment.
            val isLastInParagraph = true
            val isLastSegment = isLastInParagraph && isLastInDocument
            // The kept tail depends on the clause, whether it ends the paragraph, and the
            // paragraph gap.
            val keptMs = computeClauseTailKeepMs(clause, isLastSegment, paragraphGap, inAppDirectTrack = false)

            // The engine lock is taken per clause, so other callers can interleave between clauses
            // of this paragraph.
            val segmentResult = engineMutex.withLock {
                runNeuralSegmentSafeLocked(
                    text = clause,
                    profile = rootProfile,
                    externalSpeed = externalSpeedMultiplier,
                    forceSampleRate = if (firstSampleRateSet) currentSampleRate else null,
                    tailKeepMs = keptMs,
                )
            }

            // The first clause fixes the sample rate expected from the rest
            if (!firstSampleRateSet) {
                currentSampleRate = segmentResult.sampleRate
                firstSampleRateSet = true
            }

            allCacheable = allCacheable && segmentResult.cacheable
            pcmList.add(segmentResult.pcm16)
        }

        // Reached when splitting gave no clauses. This returns 50 ms of silence, for example 1200
        // samples at 24000 Hz, marked not cacheable.
        if (pcmList.isEmpty()) {
            val silenceLen = (currentSampleRate * 0.05f).toInt()
            return CachedAudioItem(ShortArray(silenceLen), currentSampleRate, cacheable = false)
        }

        // All buffers share currentSampleRate, so they are joined end to end.
        return CachedAudioItem(concatShortArrays(pcmList), currentSampleRate, allCacheable)
    } else {
        // Without a narrator and dialogue profile pair, this returns a fixed 1200-sample silence
        // at the playback rate, not cacheable.
        val (narratorProfile, dialogueProfile) = resolveMultiRolePair(rootProfile) ?: return CachedAudioItem(ShortArray(1200), SherpaTtsManager.PLAYBACK_SAMPLE_RATE, cacheable = false)
        val segments = NovelTextSplitter.splitNarratorAndDialogue(cleanText)

        val pcmList = ArrayList<ShortArray>()
        var currentSampleRate = SherpaTtsManager.PLAYBACK_SAMPLE_RATE
        var firstSampleRateSet = false
        var allCacheable = true

        for ((segIndex, segment) in segments.withIndex()) {
            // Dialogue and narration are voiced by different profiles
            val activeProfile = if (segment.isDialogue) dialogueProfile else narratorProfile
            val isClone = isCloneProfile(activeProfile)

            val clauses = if (isClone) {
                val cloneCap = optimalZipVoiceMaxWords(activeProfile)
                NovelTextSplitter.splitForZipVoiceClauses(segment.text, cloneCap, fastFirstChunk = false)
            } else {
                NovelTextSplitter.splitIntoStreamingClauses(segment.text, fastFirstClause = false, maxGroupLen = 45)
            }

            for ((clauseIndex, clause) in clauses.withIndex()) {
                if (isCancelled()) return null

                val isLastInParagraph = (clauseIndex == clauses.lastIndex)
                // Only the final clause of the final segment is the last segment; the ends of
                // earlier segments are not.
                val isLastInDocument = (segIndex == segments.lastIndex)
                val isLastSegment = isLastInParagraph && isLastInDocument
                val keptMs = computeClauseTailKeepMs(clause, isLastSegment, paragraphGap, inAppDirectTrack = false)

                val segmentResult = engineMutex.withLock {
                    runNeuralSegmentSafeLocked(
                        text = clause,
                        profile = activeProfile,
                        externalSpeed = externalSpeedMultiplier * rootProfile.speed,
                        forceSampleRate = if (firstSampleRateSet) currentSampleRate else null,
                        tailKeepMs = keptMs,
                    )
                }

                // The rate is taken from the first clause of the first segment, so a dialogue
                // voice can fix it for the narrator.
                if (!firstSampleRateSet) {
                    currentSampleRate = segmentResult.sampleRate
                    firstSampleRateSet = true
                }

                allCacheable = allCacheable && segmentResult.cacheable
                pcmList.add(segmentResult.pcm16)
            }
        }

        if (pcmList.isEmpty()) {
            val silenceLen = (currentSampleRate * 0.05f).toInt()
            return CachedAudioItem(ShortArray(silenceLen), currentSampleRate, cacheable = false)
        }

        return CachedAudioItem(concatShortArrays(pcmList), currentSampleRate, allCacheable)
    }
}
