/*
 * Checks the HTTP bridge that the application starts on port 8774, calling it through OkHttp over
 * loopback so that routes, content types and bodies are seen as a client sees them. The tests rely
 * on the Robolectric-built application having already started the server, created the playback
 * channel and left the licence check false. Each call reads the whole body inside use, which keeps
 * the shared client's pooled connection ready for the request after it.
 */
package com.weldetix.app.service

import android.app.NotificationManager
import android.content.ComponentCallbacks2
import androidx.test.core.app.ApplicationProvider
import com.weldetix.app.VoiceReadApp
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge as VoiceReadApp starts it, asked over loopback by a real HTTP client; no licence is held. */
@RunWith(RobolectricTestRunner::class)
class LegadoHttpServerTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceReadApp>()
    private val http = OkHttpClient()
    private val base = "http://127.0.0.1:8774"

    /**
     * Returns the status code, the Content-Type header and the raw body bytes. Passing a body
     * turns the request into a POST; without one it stays a GET.
     */
    private fun call(path: String, post: okhttp3.RequestBody? = null): Triple<Int, String?, ByteArray> {
        val req = Request.Builder().url(base + path).apply { if (post != null) post(post) }.build()
        return http.newCall(req).execute().use { Triple(it.code, it.header("Content-Type"), it.body!!.bytes()) }
    }

    @Test
    fun applicationBuildsItsPartsAndKeepsTheBridgeRunning() {
        assertTrue(app.legadoServer.isAlive)
        assertEquals(8774, app.legadoServer.port)
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(VoiceReadApp.CHANNEL_TTS_PLAYBACK)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertFalse(app.vipManager.checkVipAccessFast())

        val ping = JSONObject(String(call("/ping").third))
        assertEquals("ok", ping.getString("status"))
        assertEquals(8774, ping.getInt("port"))
        assertEquals(app.database.activeVoiceIdFlow.value, ping.getString("activeVoiceId"))

        // Memory pressure brings a stopped bridge back.
        app.legadoServer.stop()
        // The check after the trim call is that the server is both alive and answering a real
        // request, not only flagged as running.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(app.legadoServer.isAlive)
        assertEquals(200, call("/ping").first)
    }

    @Test
    fun configEntriesCarryStableIdsAndThePostTemplate() {
        val active = JSONArray(String(call("/legado/config/active.json").third))
        assertEquals(1, active.length())
        assertEquals(1763900001L, active.getJSONObject(0).getLong("id"))
        val all = JSONArray(String(call("/legado/config/all.json").third))
        assertEquals(1763900001L, all.getJSONObject(0).getLong("id"))

        val one = JSONArray(String(call("/legado/config/my_voice.json").third)).getJSONObject(0)
        // The expected id masks the name's hash to 31 bits, so it is never negative, and then adds
        // a fixed offset. For example, a hash of -5 becomes 2147483643 before the offset is added.
        assertEquals(("my_voice".hashCode().toLong() and 0x7FFFFFFFL) + 1763901000L, one.getLong("id"))
        assertEquals("audio/wav", one.getString("contentType"))
        val url = one.getString("url")
        assertTrue(url.startsWith("$base/legado/tts,"))
        // The URL carries its request options as JSON after the first comma, so only the text
        // after that comma is parsed as the object.
        val option = JSONObject(url.substringAfter(','))
        assertEquals("POST", option.getString("method"))
        // The {{...}} placeholders must stay literal in the served body, so the client fills in
        // speed and the encoded text for each request.
        assertEquals("voice_id=my_voice&speed={{speakSpeed}}&text={{java.encodeURI(speakText)}}", option.getString("body"))
    }

    @Test
    fun withoutLicenceTtsAnswersTheExpiredNoticeForEveryRequestForm() {
        val notice = app.assets.open("vip_expired_notice.wav").use { it.readBytes() }
        // One client keeps one connection alive: a body left unread would spoil the request after it.
        val answers = listOf(
            call("/legado/tts?voice_id=active&speed=10&text=%E4%BD%A0%E5%A5%BD"),
            call("/legado/tts", FormBody.Builder().add("voice_id", "active").add("speed", "10").add("text", "你好").build()),
            call("/legado/tts", """{"text":"你好","voice_id":"active","speed":10}""".toRequestBody("application/json".toMediaType())),
        )
        // The query-string, form and JSON requests must all give the identical notice bytes, not
        // just a 200 with a WAV type.
        answers.forEach { (code, type, body) ->
            assertEquals(200, code)
            assertEquals("audio/wav", type)
            assertArrayEquals(notice, body)
        }
    }

    @Test
    fun prefetchPurifyAndUnknownPaths() {
        val prefetch = call("/legado/prefetch", """{"voice_id":"active","paragraphs":["一","二"]}""".toRequestBody("application/json".toMediaType()))
        assertEquals(200, prefetch.first)
        // The exact string is compared, so field order and the lack of whitespace are part of what
        // is checked. With no licence the count of queued paragraphs is 0.
        assertEquals("""{"queued":0,"vip":false}""", String(prefetch.third))
        // A purify request for an unknown voice id and a path with no route both give 404.
        assertEquals(404, call("/legado/purify?voice_id=nobody").first)
        assertEquals(404, call("/legado/nothing").first)
    }
}
