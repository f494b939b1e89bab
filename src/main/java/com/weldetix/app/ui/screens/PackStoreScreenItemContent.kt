/*
 * Renders one row of the voice pack store list. For a given index it looks up the pack spec and
 * reads the pack's install state from a shared map. It then passes the pack and four click
 * handlers to VoicePackCard. The import and delete handlers receive the screen's own state
 * holders.
 */
package com.weldetix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.weldetix.app.data.PackInstallState
import com.weldetix.app.data.VoicePackSpec
import com.weldetix.app.ui.MainViewModel

@Suppress("INVISIBLE_MEMBER")
class PackStoreScreenItemContent(
    private val items: List<VoicePackSpec>,
    private val vm: MainViewModel,
    private val archivePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val packStates: State<Map<String, PackInstallState>>,
    private val localImportTargetPackId: MutableState<String?>,
    private val deleteConfirmPack: MutableState<VoicePackSpec?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val spec = items[index]
        // A pack that has no entry in the map is shown as NotInstalled.
        val state = packStates.value[spec.id] ?: PackInstallState.NotInstalled
        // remember keeps the same handler object across recompositions until vm or spec changes,
        // so the card is not handed a new handler each time.
        val primaryAction = remember(vm, spec) {
            PackStoreScreenPrimaryAction(vm, spec)
        }
        val secondaryAction = remember(vm, spec) {
            PackStoreScreenSecondaryAction(vm, spec)
        }
        // Only spec and the launcher are keys, so the localImportTargetPackId holder stays as it
        // was when this handler was first created.
        val importAction = remember(spec, archivePickerLauncher) {
            PackStoreScreenImportAction(spec, archivePickerLauncher, localImportTargetPackId)
        }
        val deleteAction = remember(spec) {
            PackStoreScreenDeleteAction(spec, deleteConfirmPack)
        }
        VoicePackCard(
            spec = spec,
            state = state,
            onDownload = primaryAction,
            onCancel = secondaryAction,
            onImportLocal = importAction,
            onRequestDelete = deleteAction,
        )
    }
}
