/*
 * Implements an Android system text-to-speech engine that answers language and voice queries and
 * turns each SynthesisRequest into 16-bit mono PCM written to a SynthesisCallback. The voice list
 * is one follow-app entry plus a "profile:<id>" entry per stored profile, and synthesis maps that
 * id back to a profile, falling back to the app's active one. Before synthesis, a failed VIP check
 * plays a stored 24 kHz clip instead; otherwise audio streams from ttsManager in chunks capped by
 * the callback's buffer size. The stopRequested flag is set by onStop, cleared at each non-blank
 * request, and polled before each chunk write so playback ends promptly.
 */
package com.weldetix.app.tts

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import android.speech.tts.Voice
import android.util.Log
import com.weldetix.app.VoiceReadApp
import com.weldetix.app.engine.SherpaTtsManager
import com.weldetix.app.service.SystemIntegrationHelper
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class VoiceReadTtsService : TextToSpeechService() {
    /**
     * Shared between onStop and the synthesis loops, which can run on different threads.
     */
    internal val stopRequested = AtomicBoolean(false)
    /**
     * Holds the title last shown in the foreground notification so requests with the same voice
     * skip rebuilding it; cleared in onDestroy.
     */
    @Volatile
    private var lastPromotedVoiceTitle: String? = null

    /**
     * Matching is case-insensitive on the language code only: "zh-TW" or "cmn" gives country-level
     * support, "en" or an empty code gives language support, and anything else is unsupported.
     */
    override fun onIsLanguageAvailable(lang: String?, country: String?, variant: String?): Int {
        val language = lang.orEmpty().lowercase()
        return when {
            language.startsWith("zh") || language.startsWith("cmn") -> TextToSpeech.LANG_COUNTRY_AVAILABLE
            language.startsWith("en") || language.isEmpty() -> TextToSpeech.LANG_AVAILABLE
            else -> TextToSpeech.LANG_NOT_SUPPORTED
        }
    }

    override fun onGetLanguage(): Array<String> = arrayOf("zho", "CHN", "")

    /**
     * Loading needs no work, so it returns the same result as the availability query.
     */
    override fun onLoadLanguage(lang: String?, country: String?, variant: String?): Int =
        onIsLanguageAvailable(lang, country, variant)

    /**
     * The list is rebuilt on each call from the current voicesFlow value, so profiles added later
     * appear on the next query; every entry claims Simplified Chinese.
     */
    override fun onGetVoices(): MutableList<Voice> {
        val app = VoiceReadApp.instance
        val voices = mutableListOf<Voice>()
        // Main system-follow voice
        voices.add(
            Voice(
                VOICE_FOLLOW_APP,
                Locale.SIMPLIFIED_CHINESE,
                Voice.QUALITY_VERY_HIGH,
                Voice.LATENCY_VERY_LOW,
                false,
                emptySet()
            )
        )
        // Expose each stored voice profile as its own system voice
        app.database.voicesFlow.value.forEach { voice ->
            voices.add(
                Voice(
                    "profile:${voice.id}",
                    Locale.SIMPLIFIED_CHINESE,
                    Voice.QUALITY_VERY_HIGH,
                    Voice.LATENCY_VERY_LOW,
                    false,
                    setOf(voice.name)
                )
            )
        }
        return voices
    }

    override fun onGetDefaultVoiceNameFor(lang: String?, country: String?, variant: String?): String =
        VOICE_FOLLOW_APP

    /**
     * Null, blank, the follow-app name and any name without the profile prefix are accepted; only
     * a profile name whose id is not in the database, such as "profile:abc" with no stored abc,
     * returns ERROR.
     */
    override fun onIsValidVoiceName(voiceName: String?): Int {
        if (voiceName.isNullOrBlank() || voiceName == VOICE_FOLLOW_APP) return TextToSpeech.SUCCESS
        if (voiceName.startsWith("profile:")) {
            val pid = voiceName.removePrefix("profile:")
            return if (VoiceReadApp.instance.database.findVoiceById(pid) != null) TextToSpeech.SUCCESS else TextToSpeech.ERROR
        }
        return TextToSpeech.SUCCESS
    }

    override fun onLoadVoice(voiceName: String?): Int = onIsValidVoiceName(voiceName)

    /**
     * Only raises the flag and notifies the manager; the running loops notice the flag at their
     * next check and stop writing.
     */
    override fun onStop() {
        stopRequested.set(true)
        VoiceReadApp.instance.ttsManager.notifySystemTtsStopped()
    }

    override fun onDestroy() {
        lastPromotedVoiceTitle = null
        // Wrapped so a failure in stopForeground cannot prevent super.onDestroy from running.
        runCatching { stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    override fun onSynthesizeText(request: SynthesisRequest?, callback: SynthesisCallback?) {
        if (request == null || callback == null) return
        val text = request.charSequenceText?.toString().orEmpty()
        // A blank request still gets start and done, so the caller sees a completed, empty
        // utterance.
        if (text.isBlank()) {
            callback.start(SherpaTtsManager.PLAYBACK_SAMPLE_RATE, AudioFormat.ENCODING_PCM_16BIT, 1)
            callback.done()
            return
        }
        // Cleared after the blank check so a stop aimed at the previous utterance does not cancel
        // this one.
        stopRequested.set(false)
        val app = VoiceReadApp.instance

        // Start the Legado server if it isn't running yet
        runCatching { app.legadoServer.ensureStarted() }

        // 1. VIP check before any synthesis
        if (!app.vipManager.checkVipAccessFast()) {
            runCatching {
                val vipSamples = app.ttsManager.getVipExpiredPcm24k()
                callback.start(24_000, AudioFormat.ENCODING_PCM_16BIT, 1)
                // Each 16-bit sample becomes two little-endian bytes, so 12,000 samples fill
                // 24,000 bytes.
                val byteCount = vipSamples.size * 2
                val byteArray = ByteArray(byteCount)
                java.nio.ByteBuffer.wrap(byteArray).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(vipSamples)
                // Pieces are the callback's maximum buffer size but never under 2048 bytes; 24,000
                // bytes with a 4096-byte limit go out as five full pieces and one of 3,520.
                val chunkSize = callback.maxBufferSize.coerceAtLeast(2048)
                var offset = 0
                while (offset < byteCount && !stopRequested.get()) {
                    val remaining = byteCount - offset
                    val writeSize = minOf(chunkSize, remaining)
                    val status = callback.audioAvailable(byteArray, offset, writeSize)
                    if (status == TextToSpeech.ERROR) break
                    offset += writeSize
                }
                callback.done()
            }
            return
        }

        // 2. Resolve the voice profile, falling back to the active one
        val voiceKey = request.voiceName ?: VOICE_FOLLOW_APP
        // A non-profile name or an unknown id falls through to the active voice id; profile can
        // still be null if that lookup also fails.
        val profile = if (voiceKey.startsWith("profile:")) {
            val pid = voiceKey.removePrefix("profile:")
            app.database.findVoiceById(pid)
        } else {
            null
        } ?: app.database.findVoiceById(app.database.activeVoiceIdFlow.value)

        // speechRate uses 100 as normal, so 100 maps to 1.0, 300 clamps to 2.5 and 30 clamps to
        // 0.45.
        val speed = (request.speechRate / 100f).coerceIn(0.45f, 2.5f)
        app.ttsManager.touchBackgroundKeepAwake(90_000L)

        // Run in the foreground with a notification showing the current voice name
        val voiceTitle = profile?.name ?: "默认离线音色"
        promoteKeepAliveNotificationIfNeeded(voiceTitle)

        // Ensures start is called once, whether the stream, the post-stream check or the error
        // path reaches it first.
        var hasStartedCallback = false

        try {
            // runBlocking holds the synthesis thread until streaming finishes, so done is only
            // reached after all chunks are written or the stream is cancelled.
            kotlinx.coroutines.runBlocking {
                app.ttsManager.streamForSystemTts(
                    rawText = text,
                    profileOverride = profile,
                    externalSpeedMultiplier = speed,
                    isCancelled = { stopRequested.get() },
                    onStartSampleRate = { sampleRate ->
                        callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT, 1)
                        hasStartedCallback = true
                    },
                    onPcmChunk = { samples ->
                        if (stopRequested.get()) {
                            false
                        } else {
                            val byteCount = samples.size * 2
                            val byteArray = ByteArray(byteCount)
                            java.nio.ByteBuffer.wrap(byteArray).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples)

                            val chunkSize = callback.maxBufferSize.coerceAtLeast(2048)
                            var offset = 0
                            var allSucceeded = true
                            // Each piece is written only after rechecking the stop flag, so a stop
                            // cuts a long chunk short.
                            while (offset < byteCount) {
                                if (stopRequested.get()) {
                                    allSucceeded = false
                                    break
                                }
                                val remaining = byteCount - offset
                                val writeSize = minOf(chunkSize, remaining)
                                val result = callback.audioAvailable(byteArray, offset, writeSize)
                                if (result == TextToSpeech.ERROR) {
                                    allSucceeded = false
                                    break
                                }
                                offset += writeSize
                            }
                            // True only when every piece was accepted and no stop arrived during
                            // the writes.
                            allSucceeded && !stopRequested.get()
                        }
                    }
                )
            }
            // If the stream never reported a sample rate, start is still called so that done
            // follows a start.
            if (!hasStartedCallback) {
                callback.start(SherpaTtsManager.PLAYBACK_SAMPLE_RATE, AudioFormat.ENCODING_PCM_16BIT, 1)
            }
            callback.done()
        } catch (e: Throwable) {
            Log.e(TAG, "System TTS synthesis error, emitting clean fallback completion", e)
            // Kept inside runCatching because the callback itself may be what failed; the caller
            // still receives start, optional silence and done.
            runCatching {
                if (!hasStartedCallback) {
                    callback.start(SherpaTtsManager.PLAYBACK_SAMPLE_RATE, AudioFormat.ENCODING_PCM_16BIT, 1)
                    hasStartedCallback = true
                }
                if (!stopRequested.get()) {
                    // The buffer is 2880 zero bytes, and its length in time follows whatever rate
                    // start was given, which may be the stream's own.
                    val silenceSamples = 1440 // 60ms of silence at 24 kHz
                    val byteCount = silenceSamples * 2
                    val emptyBytes = ByteArray(byteCount)
                    callback.audioAvailable(emptyBytes, 0, emptyBytes.size)
                }
                callback.done()
            }
        }
    }

    /**
     * lastPromotedVoiceTitle is set only after startForeground succeeds, so a failed promotion is
     * retried on the next request.
     */
    private fun promoteKeepAliveNotificationIfNeeded(voiceTitle: String) {
        if (lastPromotedVoiceTitle == voiceTitle) return
        runCatching { SystemIntegrationHelper.toggleKeepAliveGuardian(this, true) }

        runCatching {
            val intent = android.app.PendingIntent.getActivity(
                this, 0,
                android.content.Intent(this, com.weldetix.app.MainActivity::class.java),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            val notification = androidx.core.app.NotificationCompat.Builder(this, "yanke_tts_playback")
                .setSmallIcon(com.weldetix.app.R.mipmap.ic_launcher)
                .setContentTitle("言刻伴读 · 离线朗读运行中")
                .setContentText("当前使用音色：$voiceTitle（点击可切换音色）")
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(intent)
                .build()

            // API 29 and later pass the media-playback service type; older versions use the
            // two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                androidx.core.app.ServiceCompat.startForeground(
                    this,
                    NOTIFY_ID,
                    notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
            } else {
                startForeground(NOTIFY_ID, notification)
            }
            lastPromotedVoiceTitle = voiceTitle
        }
    }

    companion object {
        private const val TAG = "VoiceReadTtsService"
        /**
         * Reported as the default voice and always accepted; synthesis with it uses the active
         * profile.
         */
        const val VOICE_FOLLOW_APP = "weldetix_follow_active"
        private const val NOTIFY_ID = 2001
    }
}
