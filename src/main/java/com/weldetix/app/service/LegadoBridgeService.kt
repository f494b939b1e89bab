/*
 * Runs a foreground service that keeps the local Legado server and the TTS manager awake while the
 * screen is off. Each start command does the following: it ensures the server is running, extends
 * the TTS keep-awake window, and takes a six-hour partial wake lock. It then starts a watchdog
 * that re-ensures the server every 25 seconds and posts an ongoing notification with a close
 * action. The close action sends ACTION_STOP back here, which cancels the watchdog, resets the
 * keep-awake, drops the wake lock and stops the service. onDestroy cancels the whole scope and
 * releases the lock.
 */
package com.weldetix.app.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.weldetix.app.MainActivity
import com.weldetix.app.R
import com.weldetix.app.VoiceReadApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LegadoBridgeService : Service() {
    companion object {
        const val ACTION_STOP = "com.weldetix.app.STOP_BRIDGE"
        private const val NOTIFY_BRIDGE_ID = 2002
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var watchdogJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope lives until
     * onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The intent is null when the system recreates the sticky service, and then the normal start
     * path runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // 如果接收到关闭指令，解除挂起并销毁服务
            watchdogJob?.cancel()
            watchdogJob = null
            // Passes zero here, against the 21,600,000 ms (six hours) given on start.
            runCatching { VoiceReadApp.instance.ttsManager.touchBackgroundKeepAwake(0L) }
            releaseWakeLock()
            runCatching {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            stopSelf()
            return START_NOT_STICKY
        }

        // Failures are swallowed so the wake lock, watchdog and notification still follow.
        runCatching {
            VoiceReadApp.instance.legadoServer.ensureStarted()
            VoiceReadApp.instance.ttsManager.touchBackgroundKeepAwake(60L * 60_000L * 6L)
        }
        acquireGentleWakeLock()
        startLoopbackWatchdogIfNeeded()

        val activeVoiceName =
            runCatching {
                val active = VoiceReadApp.instance.database.findVoiceById(
                    VoiceReadApp.instance.database.activeVoiceIdFlow.value,
                )
                active?.name
            }.getOrDefault("默认音色") ?: "默认音色"

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val closeIntent = Intent(this, LegadoBridgeService::class.java).apply {
            action = ACTION_STOP
        }
        // Request codes 0 and 1 keep the open and close PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite one with the other.
        val closePendingIntent =
            PendingIntent.getService(
                this,
                1,
                closeIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val notification =
            NotificationCompat
                .Builder(this, "yanke_tts_playback")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("言刻伴读 · 息屏听书守护已开启")
                .setContentText("本机离线网关运行中 · 当前音色：$activeVoiceName")
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭守护", closePendingIntent)
                .build()

        // On Q and later the media-playback type is declared explicitly; any exception, such as a
        // start refused while in the background, is only logged and the service keeps running.
        val startForegroundResult =
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceCompat.startForeground(
                        this,
                        NOTIFY_BRIDGE_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                    )
                } else {
                    startForeground(NOTIFY_BRIDGE_ID, notification)
                }
            }
        startForegroundResult.onFailure {
            Log.w("LegadoBridgeService", "startForeground skipped safely on background restriction: ${it.message}")
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY
    }

    private fun startLoopbackWatchdogIfNeeded() {
        val currentWatchdog = watchdogJob
        // Repeated start commands reuse a running watchdog instead of stacking loops.
        if (currentWatchdog != null && currentWatchdog.isActive) {
            return
        }
        watchdogJob =
            serviceScope.launch {
                while (isActive) {
                    delay(25_000L)
                    runCatching { VoiceReadApp.instance.legadoServer.ensureStarted() }
                }
            }
    }

    override fun onDestroy() {
        watchdogJob?.cancel()
        serviceScope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }

    private fun acquireGentleWakeLock() {
        val hasHeldLock = wakeLock?.isHeld == true
        if (hasHeldLock) return

        val powerManager = getSystemService(PowerManager::class.java) ?: return
        val createdWakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "YanKeVoice::KeepAliveLock"
            )
        // Not reference counted, so one release frees it; the timeout of 21,600,000 ms (six hours)
        // lets it lapse on its own if never released.
        createdWakeLock.setReferenceCounted(false)
        createdWakeLock.acquire(60L * 60_000L * 6L)
        wakeLock = createdWakeLock
    }

    private fun releaseWakeLock() {
        // isHeld is checked because a lock whose timeout has passed is no longer held; the
        // reference is cleared either way.
        runCatching {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
        wakeLock = null
    }
}
