package com.weldetix.app.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object SystemIntegrationHelper {

    /**
     * Enabled starts LegadoBridgeService as a foreground service; disabled sends it ACTION_STOP,
     * which releases its wake lock and removes its notification.
     */
    fun toggleKeepAliveGuardian(context: Context, enable: Boolean) {
        val intent = Intent(context, LegadoBridgeService::class.java)
        if (enable) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent.setAction(LegadoBridgeService.ACTION_STOP))
        }
    }
}
