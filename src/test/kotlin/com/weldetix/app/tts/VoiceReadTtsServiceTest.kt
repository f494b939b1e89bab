/*
 * Exercises the system TTS engine without a licence, calling its protected synthesis and stop
 * hooks by reflection and reading languages and voices through the binder interface. Recorder
 * implements SynthesisCallback: it logs each call as a string and collects the audio, so the tests
 * compare both the event order and the PCM bytes exactly. One service is created for each test
 * instance and destroyed after each test.
 */
package com.weldetix.app.tts

import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.speech.tts.ITextToSpeechService
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.weldetix.app.VoiceReadApp
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The system TTS engine as Android binds it; no licence is held. */
@RunWith(RobolectricTestRunner::class)
class VoiceReadTtsServiceTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceReadApp>()
    private val controller = Robolectric.buildService(VoiceReadTtsService::class.java).create()
    private val service = controller.get()

    @After fun tearDown() { controller.destroy() }

    /** Records what the engine hands Android; [onChunk] runs after each chunk is taken. */
    private class Recorder(val max: Int, val onChunk: () -> Unit = {}) : SynthesisCallback {
        val events = mutableListOf<String>()
        val audio = ByteArrayOutputStream()
        override fun getMaxBufferSize() = max
        override fun start(sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Int {
            events += "start $sampleRateInHz $audioFormat $channelCount"; return TextToSpeech.SUCCESS
        }
        override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int): Int {
            // Fails the test if the engine hands over more than the advertised maximum, so
            // chunking has to follow getMaxBufferSize.
            assertTrue(length <= max)
            events += "audio"; audio.write(buffer, offset, length); onChunk(); return TextToSpeech.SUCCESS
        }
        override fun done(): Int { events += "done"; return TextToSpeech.SUCCESS }
        override fun error() { events += "error" }
        override fun error(errorCode: Int) { events += "error" }
        // hasStarted turns true on the first recorded event of any kind, and hasFinished only once
        // done has been logged.
        override fun hasStarted() = events.isNotEmpty()
        override fun hasFinished() = "done" in events
    }

    /**
     * onSynthesizeText is protected in TextToSpeechService, so it is reached by reflection with
     * accessibility switched on.
     */
    private fun synthesize(text: String, callback: Recorder) {
        VoiceReadTtsService::class.java
            .getDeclaredMethod("onSynthesizeText", SynthesisRequest::class.java, SynthesisCallback::class.java)
            .apply { isAccessible = true }
            .invoke(service, SynthesisRequest(text, Bundle()), callback)
    }

    @Test
    fun withoutLicenceSynthesisPlaysTheExpiredNoticeInChunks() {
        val notice = app.assets.open("vip_expired_notice.wav").use { it.readBytes() }
        // Drops the 44-byte WAV header, so pcm holds only the sample data the engine is expected
        // to stream.
        val pcm = notice.copyOfRange(44, notice.size)
        val start = "start 24000 ${AudioFormat.ENCODING_PCM_16BIT} 1"

        val full = Recorder(3000)
        synthesize("第一章 你好。", full)
        assertEquals(start, full.events.first())
        assertEquals("done", full.events.last())
        // This is ceiling division. For example, 7000 bytes of PCM in 3000-byte chunks gives (7000
        // + 2999) / 3000 = 3 audio events.
        assertEquals((pcm.size + 2999) / 3000, full.events.count { it == "audio" })
        assertArrayEquals(pcm, full.audio.toByteArray())

        val blank = Recorder(3000)
        synthesize("  ", blank)
        // Blank text still opens and closes the stream but sends no audio at all.
        assertEquals(listOf(start, "done"), blank.events)

        // A stop arriving during playback ends it after the current chunk, still with done.
        val stopped = Recorder(2048) { VoiceReadTtsService::class.java.getDeclaredMethod("onStop").apply { isAccessible = true }.invoke(service) }
        synthesize("你好。", stopped)
        assertEquals(listOf(start, "audio", "done"), stopped.events)
    }

    @Test
    fun languagesAndVoices() {
        val binder = ITextToSpeechService.Stub.asInterface(service.onBind(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)))
        // Chinese, given in either three-letter form, is supported at country level and English
        // only at language level. An empty locale still counts as available, and French is
        // rejected.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, binder.isLanguageAvailable("zho", "CHN", ""))
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, binder.isLanguageAvailable("cmn", "", ""))
        assertEquals(TextToSpeech.LANG_AVAILABLE, binder.isLanguageAvailable("eng", "USA", ""))
        assertEquals(TextToSpeech.LANG_AVAILABLE, binder.isLanguageAvailable("", "", ""))
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, binder.isLanguageAvailable("fra", "FRA", ""))

        val follow = VoiceReadTtsService.VOICE_FOLLOW_APP
        // The binder exposes exactly one voice. Profile-prefixed names are accepted for the active
        // voice id but rejected for an unknown one.
        assertEquals(listOf(follow), binder.voices.map { it.name })
        assertEquals(follow, binder.getDefaultVoiceNameFor("zho", "CHN", ""))
        assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName(follow))
        assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName("profile:${app.database.activeVoiceIdFlow.value}"))
        assertEquals(TextToSpeech.ERROR, service.onIsValidVoiceName("profile:nobody"))
    }
}
