/*
 * Drives the keep-alive path end to end under Robolectric. The helper's start intent is taken from
 * the shadow application and given to a built service, and the test then checks that service's
 * foreground notification, its close action and its wake lock. The helper's stop intent is then
 * given to the same controller. The order matters: the release of the notification and the wake
 * lock can only be seen on the instance that the first start command created.
 */
package com.weldetix.app.service

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.weldetix.app.VoiceReadApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The keep-alive guardian: toggleKeepAliveGuardian's intents, handed to the service as Android would. */
@RunWith(RobolectricTestRunner::class)
class LegadoBridgeServiceTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceReadApp>()

    @Test
    fun guardianStartsForegroundWithCloseActionAndStopsThroughIt() {
        SystemIntegrationHelper.toggleKeepAliveGuardian(app, true)
        val start = shadowOf(app).nextStartedService
        assertEquals(LegadoBridgeService::class.java.name, start.component!!.className)

        // The arguments are flags and start id: this call uses start id 1 and the stop below uses
        // 2, as two deliveries to one running service would.
        val controller = Robolectric.buildService(LegadoBridgeService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals(VoiceReadApp.CHANNEL_TTS_PLAYBACK, notification.channelId)
        // Checks that the foreground notification is also the only notification the manager holds,
        // so a second copy posted separately would fail here.
        assertEquals(notification, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single())
        val close = notification.actions.single()
        assertEquals(LegadoBridgeService.ACTION_STOP, shadowOf(close.actionIntent).savedIntent.action)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("YanKeVoice::KeepAliveLock", shadowOf(wakeLock).tag)
        assertTrue(wakeLock.isHeld)

        SystemIntegrationHelper.toggleKeepAliveGuardian(app, false)
        val stop = shadowOf(app).nextStartedService
        assertEquals(LegadoBridgeService.ACTION_STOP, stop.action)
        // The stop goes to the existing controller rather than to a new service, so this second
        // command has to release the same notification and wake lock that the first command took.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertFalse(wakeLock.isHeld)
        controller.destroy()
    }
}
