package com.weldetix.app.ui.screens

import com.weldetix.app.data.VoicePackSpec
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.ui.MainViewModel

/**
 * Auditions one preset speaker. The throwaway profile is never saved; auditionProfile holds the
 * licence check.
 */
class PresetVoicePlay(
    private val key: String,
    private val name: String,
    private val pack: VoicePackSpec,
    private val speakerId: Int,
    private val vm: MainViewModel
) : Function0<Unit> {
    override fun invoke() {
        vm.auditionProfile(
            VoiceProfile(
                id = key,
                name = name,
                categoryTag = "精选预设",
                sourceType = VoiceSourceType.PRESET,
                packId = pack.id,
                primarySid = speakerId
            ),
            VOICE_AUDITION_TEXT
        )
    }
}

/** Narration with a quoted line, so a multi-role voice is heard in both of its roles. */
internal val VOICE_AUDITION_TEXT = MainViewModel.DEFAULT_NOVEL_PARAGRAPHS[2]
