/*
 * Runs one paragraph's streaming synthesis on synthDispatcher while holding paragraphSynthMutex,
 * so no two producers overlap. The channel, deferred and sample-rate holder are handed to
 * SystemTtsProducer, and the channel is closed on every exit path.
 */
package com.weldetix.app.engine

import com.weldetix.app.data.VoiceProfile
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock

internal suspend fun SherpaTtsManager.streamProducerJob(
    rootProfile: VoiceProfile,
    cleanText: String,
    isCancelled: () -> Boolean,
    streamSampleRateRef: AtomicInteger,
    pcmChannel: Channel<ShortArray>,
    deferred: CompletableDeferred<CachedAudioItem>,
    paragraphKey: String,
    externalSpeedMultiplier: Float = 1f,
) {
    try {
        // Only one paragraph is synthesized at a time
        paragraphSynthMutex.withLock {
            withContext(synthDispatcher) {
                SystemTtsProducer(this@streamProducerJob, rootProfile, cleanText, isCancelled, streamSampleRateRef, pcmChannel, deferred, paragraphKey, externalSpeedMultiplier).produce(this)
            }
        }
        // A normal close lets the consumer's loop end once queued chunks are drained.
        pcmChannel.close()
    } catch (e: Throwable) {
        // Closing with the cause makes the consumer's receive rethrow it, including cancellation,
        // while the error still propagates to this caller.
        pcmChannel.close(e)
        throw e
    }
}
