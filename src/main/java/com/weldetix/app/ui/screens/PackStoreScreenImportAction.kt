package com.weldetix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.weldetix.app.data.VoicePackSpec

/**
 * Records the card's pack id before the document picker opens, because the picker's result
 * carries only a Uri.
 */
class PackStoreScreenImportAction(
    private val spec: VoicePackSpec,
    private val archivePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val localImportTargetPackId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        localImportTargetPackId.value = spec.id
        archivePickerLauncher.launch(arrayOf("*/*"))
    }
}
