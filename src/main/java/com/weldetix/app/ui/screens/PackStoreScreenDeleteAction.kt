package com.weldetix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.weldetix.app.data.VoicePackSpec

/**
 * Only opens the delete confirmation for the card's pack; deletion waits for the dialog.
 */
class PackStoreScreenDeleteAction(
    private val spec: VoicePackSpec,
    private val deleteConfirmPack: MutableState<VoicePackSpec?>,
) : Function0<Unit> {
    override fun invoke() {
        deleteConfirmPack.value = spec
    }
}
