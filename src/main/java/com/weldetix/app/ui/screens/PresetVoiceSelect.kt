package com.weldetix.app.ui.screens

import com.weldetix.app.ui.MainViewModel

/**
 * Preset speakers have no stored profile, so the row's preset ID itself becomes the active voice.
 */
class PresetVoiceSelect(
    private val vm: MainViewModel,
    private val key: String
) : Function0<Unit> {
    override fun invoke() {
        vm.selectActiveVoice(key)
    }
}
