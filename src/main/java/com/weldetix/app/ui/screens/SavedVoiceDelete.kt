/*
 * A click handler that asks the view model to delete the saved voice by its profile id.
 */
package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.ui.MainViewModel

class SavedVoiceDelete(
    private val vm: MainViewModel,
    private val profile: VoiceProfile
) : Function0<Unit> {
    override fun invoke() {
        vm.deleteSavedVoice(profile.id)
    }
}
