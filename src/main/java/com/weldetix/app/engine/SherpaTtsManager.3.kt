package com.weldetix.app.engine

import android.content.Context
import android.util.LruCache
import com.weldetix.app.WeldeTixApp
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoiceProfile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SherpaTtsManager(private val context: Context) {

    companion object {
        const val PLAYBACK_SAMPLE_RATE = 24000

        private const val RAM_CACHE_CAPACITY = 5
    }

    private val database: VoiceDatabase = (context.applicationContext as WeldeTixApp).database

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * sizeOf is not overridden, so the capacity counts entries: at most 5 paragraphs.
     */
    private val ramAudioCache = object : LruCache<String, CachedAudioItem>(RAM_CACHE_CAPACITY) {}

    /** 正在合成中的段落：同一段落的并发请求复用同一结果 */
    private val inFlightParagraphs = ConcurrentHashMap<String, Deferred<CachedAudioItem>>()

    /** 合成整段并编码为 WAV 字节。 */
    suspend fun synthesizeToWavBytes(
        rawText: String,
        profileOverride: VoiceProfile? = null,
        externalSpeedMultiplier: Float = 1f,
    ): ByteArray = withContext(Dispatchers.Default) {
        touchBackgroundKeepAwake()
        val profile =
            resolvePlayableProfile(profileOverride)
                ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款声音")

        val cleanText =
            NovelTextSplitter.sanitize(rawText, database.cleanSymbolsFlow.value)
        if (cleanText.isEmpty()) {
            // 24000 * 0.06 = 1440 samples, about 60 ms of silence.
            val emptySamples = ShortArray((PLAYBACK_SAMPLE_RATE * 0.06f).toInt())
            return@withContext AudioProcessor.encodeWavBytes(
                emptySamples,
                PLAYBACK_SAMPLE_RATE,
            )
        }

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
        coroutineScope {
        touchBackgroundKeepAwake()
        if (isCancelled()) return@coroutineScope

        val profile =
            resolvePlayableProfile(profileOverride)
                ?: throw IllegalStateException("尚未下载任何离线人声包，请先前往「人声包中心」下载一款喜欢的声音")

        val cleanText =
            NovelTextSplitter.sanitize(rawText, database.cleanSymbolsFlow.value)
        if (cleanText.isEmpty()) {
            onStartSampleRate(PLAYBACK_SAMPLE_RATE)
            // 24000 * 0.04 = 960 samples, about 40 ms of silence.
            onPcmChunk(ShortArray((PLAYBACK_SAMPLE_RATE * 0.04f).toInt()))
            return@coroutineScope
        }

        val paragraphKey =
            buildFullParagraphCacheKey(cleanText, profile, externalSpeedMultiplier)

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
            // The wait can be long, so cancellation is checked again before any output.
            if (isCancelled()) return@coroutineScope
            onStartSampleRate(item.sampleRate)
            onPcmChunk(item.pcm16)
            return@coroutineScope
        }

        val newDeferred = CompletableDeferred<CachedAudioItem>()
        // Closes the race between the lookup above and this insert. If another caller registered
        // first, this one waits for that result instead of synthesizing the same paragraph twice.
        val prior = inFlightParagraphs.putIfAbsent(paragraphKey, newDeferred)
        if (prior != null) {
            val item = prior.await()
            if (isCancelled()) return@coroutineScope
            onStartSampleRate(item.sampleRate)
            onPcmChunk(item.pcm16)
            return@coroutineScope
        }

        // Atomic because the producer coroutine writes it and this coroutine reads it.
        val rate = AtomicInteger(PLAYBACK_SAMPLE_RATE)
        val channel = Channel<ShortArray>(Channel.UNLIMITED)

        beginLiveRequest()
        try {
            // 生产者：合成本段，把 PCM 送入通道并完成 in-flight 的 Deferred
            val producerJob =
                launch {
                    try {
                        val item = getOrSynthesizeParagraphCached(cleanText, profile, externalSpeedMultiplier)
                        rate.set(item.sampleRate)
                        if (!isCancelled()) {
                            channel.send(item.pcm16)
                        }
                        // Completes even if the send was skipped on cancellation, so waiting
                        // callers still get the audio.
                        newDeferred.complete(item)
                    } catch (e: CancellationException) {
                        // Cancels the shared Deferred so callers waiting on it don't hang, then
                        // rethrows so cancellation still propagates.
                        if (!newDeferred.isCompleted) {
                            newDeferred.cancel(e)
                        }
                        throw e
                    } catch (e: Throwable) {
                        // Other failures are stored in the Deferred, so waiters get the exception
                        // from await().
                        if (!newDeferred.isCompleted) {
                            newDeferred.completeExceptionally(e)
                        }
                    } finally {
                        // Closing in finally lets the consumer loop below end on success, failure
                        // or cancellation.
                        channel.close()
                    }
                }

            var headerSent = false
            for (pcm in channel) {
                if (!headerSent) {
                    // Read only after the first chunk arrives. The producer sets the rate before
                    // sending, so this is the synthesized rate.
                    onStartSampleRate(rate.get())
                    headerSent = true
                }
                if (isCancelled()) {
                    producerJob.cancel()
                    break
                }
                if (!onPcmChunk(pcm)) {
                    producerJob.cancel()
                    break
                }
            }

            // Waits for the producer before endLiveRequest runs and the in-flight entry is
            // removed.
            producerJob.join()
        } catch (e: Throwable) {
            // A failure in this coroutine also fails any waiters that have not been served yet.
            if (!newDeferred.isCompleted) {
                newDeferred.completeExceptionally(e)
            }
            throw e
        } finally {
            endLiveRequest()
            // The two-argument remove deletes the entry only if it is still this call's Deferred,
            // so a newer request for the same key keeps its entry.
            inFlightParagraphs.remove(paragraphKey, newDeferred)
        }
        }
    }


}
