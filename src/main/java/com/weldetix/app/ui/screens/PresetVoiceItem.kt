/*
 * Renders one preset speaker row in a lazy list. It maps a list position to a speaker index within
 * the pack and gives the row remembered select, preview and rename handlers.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.weldetix.app.data.VoicePackSpec
import com.weldetix.app.ui.MainViewModel

class PresetVoiceItem(
    private val items: List<Int>,
    private val pack: VoicePackSpec,
    private val vm: MainViewModel,
    private val activeVoiceIdDelegate: State<String?>,
    private val favoriteRenameTargetDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val speakerId = items[i]
        // Matching this key against the active voice id is what marks the row as active.
        val key = "preset:${pack.id}:$speakerId"
        // Single-speaker packs show the title up to " ·". Otherwise the label is the speaker index
        // plus one, so speaker index 0 is labelled "#1".
        val name = if (pack.speakerCount <= 1) {
            pack.title.substringBefore(" ·")
        } else {
            "${pack.title.substringBefore(" ·")} · 角色 #${speakerId + 1}"
        }

        PresetSpeakerRow(
            name = name,
            subtitle = pack.subtitle,
            active = activeVoiceIdDelegate.value == key,
            onClick = remember(vm, key) { PresetVoiceSelect(vm, key) },
            onPreview = remember(key, name, pack, speakerId, vm) {
                PresetVoicePlay(key, name, pack, speakerId, vm)
            },
            onRename = remember(pack, speakerId) {
                PresetVoiceRename(pack, speakerId, favoriteRenameTargetDelegate)
            }
        )
    }
}
