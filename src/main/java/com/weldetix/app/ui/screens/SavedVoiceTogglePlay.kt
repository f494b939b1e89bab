package com.weldetix.app.ui.screens

import androidx.compose.runtime.State
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.ui.MainViewModel

/**
 * isPlaying is the one shared preview flag, so while anything plays a tap on any card stops it.
 */
class SavedVoiceTogglePlay(
    private val vm: MainViewModel,
    private val profile: VoiceProfile,
    private val isPlayingDelegate: State<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (isPlayingDelegate.value) {
            vm.stopAllPlayback()
        } else {
            vm.auditionProfile(profile, VOICE_AUDITION_TEXT)
        }
    }
}
