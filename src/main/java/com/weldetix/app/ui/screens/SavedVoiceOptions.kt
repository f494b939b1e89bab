/*
 * On click, builds the import link for this voice, puts it on the clipboard and shows the link in
 * a message.
 */
package com.weldetix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.weldetix.app.VoiceReadApp
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.ui.MainViewModel

/**
 * Copies this voice's Legado import link (the bridge's /legado/config/<voice id>.json) to the
 * clipboard.
 */
class SavedVoiceOptions(
    private val context: Context,
    private val profile: VoiceProfile,
    private val vm: MainViewModel
) : Function0<Unit> {
    override fun invoke() {
        val port = VoiceReadApp.instance.legadoServer.port
        val url = "http://127.0.0.1:$port/legado/config/${profile.id}.json"
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        // If there is no clipboard service, nothing is copied, but the message below still shows
        // the link.
        clipboard?.setPrimaryClip(ClipData.newPlainText("legado", url))
        vm.showMessage("已复制「${profile.name}」的阅读导入链接：$url")
    }
}
