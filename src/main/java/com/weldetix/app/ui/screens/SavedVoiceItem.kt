/*
 * Renders one saved voice card in a lazy list. It reads the profile at a list position and builds
 * a role summary subtitle only for multi-role profiles. It then gives the card remembered select,
 * play toggle, options, edit and delete handlers. The card is active when the profile id equals
 * the active voice id, and its playing flag is read from the shared isPlaying state.
 */
package com.weldetix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.ui.MainViewModel

class SavedVoiceItem(
    private val items: List<VoiceProfile>,
    private val vm: MainViewModel,
    private val isPlayingDelegate: State<Boolean>,
    private val context: Context,
    private val activeVoiceIdDelegate: State<String?>,
    private val editingVoiceProfileDelegate: MutableState<VoiceProfile?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val profile = items[i]

        val roleSummary = if (profile.sourceType == VoiceSourceType.MULTI_ROLE) {
            // Each voice name is cut before " (". If no voice with that id is found, it falls back
            // to a fixed label.
            val narrator = vm.database.findVoiceById(profile.narratorVoiceId)
                ?.name
                ?.substringBefore(" (")
                ?: "自动回退音色"
            val dialogue = vm.database.findVoiceById(profile.dialogueVoiceId)
                ?.name
                ?.substringBefore(" (")
                ?: "自动回退音色"
            // Speed is shown with two decimals, so a speed of 1.0 appears as "1.00x".
            val speedText = "%.2f".format(profile.speed)
            "旁白：$narrator · 对白：$dialogue · 语速 ${speedText}x"
        } else {
            null
        }

        SavedVoiceCard(
            profile = profile,
            subtitle = roleSummary,
            isActive = activeVoiceIdDelegate.value == profile.id,
            isPlaying = isPlayingDelegate.value,
            onSelect = remember(vm, profile) { SelectVoiceAction(vm, profile) },
            onTogglePlay = remember(isPlayingDelegate, vm, profile) {
                // The play toggle is passed the state object itself rather than its current value.
                SavedVoiceTogglePlay(vm, profile, isPlayingDelegate)
            },
            onOptions = remember(context, profile, vm) { SavedVoiceOptions(context, profile, vm) },
            onEdit = remember(profile) { SavedVoiceEdit(profile, editingVoiceProfileDelegate) },
            onDelete = remember(vm, profile) { SavedVoiceDelete(vm, profile) }
        )
    }
}
