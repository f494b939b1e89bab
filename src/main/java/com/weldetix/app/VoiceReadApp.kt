package com.weldetix.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import com.weldetix.app.data.VipManager
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackManager
import com.weldetix.app.engine.SherpaTtsManager
import com.weldetix.app.service.LegadoHttpServer

class VoiceReadApp : Application() {

    companion object {
        const val CHANNEL_TTS_PLAYBACK = "yanke_tts_playback"

        @Volatile
        lateinit var instance: VoiceReadApp
            private set
    }

    lateinit var database: VoiceDatabase
        private set
    lateinit var vipManager: VipManager
        private set
    lateinit var packManager: VoicePackManager
        private set
    lateinit var ttsManager: SherpaTtsManager
        private set
    lateinit var legadoServer: LegadoHttpServer
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so code reached from the constructors below finds instance
        // set. Reading it earlier throws, since it is lateinit.
        instance = this
        createNotificationChannels()
        // Construction order follows dependencies: each manager receives ones built above it, with
        // the server needing ttsManager.
        database = VoiceDatabase(this)
        vipManager = VipManager(this, database)
        packManager = VoicePackManager(this, database)
        ttsManager = SherpaTtsManager(this, database, packManager)
        legadoServer = LegadoHttpServer(database, ttsManager)
        legadoServer.ensureStarted()
        vipManager.syncWithServerAsync()
    }

    /**
     * Called when the system reports memory pressure. Forwards the level to the TTS engine
     * and makes sure the Legado HTTP server is still running.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // These guards cover an onCreate that stopped before these fields were assigned. Touching
        // an unassigned lateinit throws.
        if (::ttsManager.isInitialized) {
            ttsManager.onAppTrimMemory(level)
        }
        if (::legadoServer.isInitialized) {
            legadoServer.ensureStarted()
        }
    }

    /**
     * Only emulated process environments (Robolectric) end an application this way; the bridge
     * is stopped so the next application can bind its port again.
     */
    override fun onTerminate() {
        if (::legadoServer.isInitialized) {
            legadoServer.stop()
        }
        super.onTerminate()
    }

    /**
     * Called when the system is critically low on memory.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        if (::ttsManager.isInitialized) {
            // Low memory is mapped to the most severe running trim level, so the engine handles
            // both callbacks through one path.
            ttsManager.onAppTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        }
    }

    /**
     * Running this on every start does not reset the importance a user changed for an existing
     * channel.
     */
    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_TTS_PLAYBACK,
            "言刻伴读 · 后台听书保活服务",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "保障锁屏状态下为「阅读」APP 持续提供离线语音合成"
            setShowBadge(false)
        }
        manager?.createNotificationChannel(channel)
    }
}
