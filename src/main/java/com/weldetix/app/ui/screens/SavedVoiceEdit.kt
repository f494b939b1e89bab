package com.weldetix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.weldetix.app.data.VoiceProfile

/**
 * Only opens the edit dialog for this profile; VoicesScreen shows it while the state is non-null.
 */
class SavedVoiceEdit(
    private val profile: VoiceProfile,
    private val editingVoiceProfileDelegate: MutableState<VoiceProfile?>
) : Function0<Unit> {
    override fun invoke() {
        editingVoiceProfileDelegate.value = profile
    }
}
