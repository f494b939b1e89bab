package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoicePackSpec
import com.weldetix.app.ui.MainViewModel

/**
 * Cancels the card's running download; a () -> Unit click handler.
 */
class PackStoreScreenSecondaryAction(
    private val vm: MainViewModel,
    private val spec: VoicePackSpec
) : Function0<Unit> {
    override fun invoke() {
        vm.cancelDownload(spec.id)
    }
}
