package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoicePackSpec
import com.weldetix.app.ui.MainViewModel

/**
 * Download (and retry after an error) of the card's pack; a () -> Unit click handler.
 */
class PackStoreScreenPrimaryAction(
    private val vm: MainViewModel,
    private val spec: VoicePackSpec
) : Function0<Unit> {
    override fun invoke() {
        vm.startDownload(spec.id)
    }
}
