package com.weldetix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.weldetix.app.data.VoicePackSpec

/**
 * Only raises the favourite dialog for this speaker, as "packId:speakerId"; the dialog in
 * VoicesScreen saves it.
 */
class PresetVoiceRename(
    private val pack: VoicePackSpec,
    private val speakerId: Int,
    private val favoriteRenameTargetDelegate: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        favoriteRenameTargetDelegate.value = "${pack.id}:$speakerId"
    }
}
