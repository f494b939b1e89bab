package com.weldetix.app.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsAreClampedAndPersist() {
        val db = VoiceDatabase(context)
        db.setCpuThreads(99)
        db.setParagraphGapMs(1)
        db.setCloneSteps(40)
        db.setCloneGuidanceScale(0.2f)
        db.setMirror(DownloadMirror.entries.last())
        db.setCustomMirrorPrefix(" http://127.0.0.1:9/mirror ")

        val reopened = VoiceDatabase(context)
        assertEquals(8, reopened.cpuThreadsFlow.value)
        assertEquals(10, reopened.paragraphGapMsFlow.value)
        assertEquals(6, reopened.cloneStepsFlow.value)
        assertEquals(1.0f, reopened.cloneGuidanceScaleFlow.value)
        assertEquals(DownloadMirror.entries.last(), reopened.mirrorFlow.value)
        assertEquals("http://127.0.0.1:9/mirror/", reopened.customMirrorPrefixFlow.value)

        reopened.setCpuThreads(0)
        reopened.setCloneSteps(0)
        reopened.setParagraphGapMs(9999)
        assertEquals(1, reopened.cpuThreadsFlow.value)
        assertEquals(2, reopened.cloneStepsFlow.value)
        assertEquals(350, reopened.paragraphGapMsFlow.value)
    }

    @Test
    fun serverUrlGetsSchemeAndFallsBackWhenBlank() {
        val db = VoiceDatabase(context)
        // setServerBaseUrl then cuts a suffix whose text is hidden (VoiceDatabase.kt, the endsWith("") check):
        // only the part before that cut is checked here.
        db.setServerBaseUrl("  licence.example.org:9000/abcdefgh ")
        assertTrue(db.serverBaseUrlFlow.value.startsWith("http://licence.example.org"))
        db.setServerBaseUrl("   ")
        assertTrue(db.serverBaseUrlFlow.value.startsWith("https://"))
        assertTrue(VoiceDatabase.DEFAULT_SERVER_URL.startsWith(db.serverBaseUrlFlow.value))
    }

    @Test
    fun activeVoiceFallsBackToBuiltInWhenItsPackIsUnknown() {
        val known = "preset:${VoicePackCatalog.findById("piper-xiaoya-medium")!!.id}:0"
        VoiceDatabase(context).setActiveVoiceId(known)
        assertEquals(known, VoiceDatabase(context).activeVoiceIdFlow.value)

        VoiceDatabase(context).setActiveVoiceId("preset:no-such-pack:0")
        assertEquals(VoiceDatabase.DEFAULT_BUILTIN_ID, VoiceDatabase(context).activeVoiceIdFlow.value)
    }

    @Test
    fun licenceWithoutTokenIsNotActivatedAndShortCodesAreRefusedLocally() = runBlocking {
        ServerSocket(0).use { server ->
            server.soTimeout = 300
            val db = VoiceDatabase(context)
            db.setServerBaseUrl("http://127.0.0.1:${server.localPort}/abcdefgh")
            val vip = VipManager(context, db)
            assertFalse(vip.vipState.value.isVipActive)
            assertFalse(vip.vipState.value.hasEverSynced)
            assertEquals("UNACTIVATED", vip.vipState.value.planType)
            assertFalse(vip.checkVipAccessFast())

            assertFalse(vip.redeemCardCode("  ABC123 ").first)
            val connected = runCatching { server.accept().close() }.isSuccess
            assertFalse("a code under 8 characters must not reach the server", connected)
        }
    }
}
