/*
 * A zero-argument callback that makes the captured profile's id the view model's active voice.
 */
package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.ui.MainViewModel

class SelectVoiceAction(
    private val vm: MainViewModel,
    private val profile: VoiceProfile
) : Function0<Unit> {
    override fun invoke() {
        vm.selectActiveVoice(profile.id)
    }
}
