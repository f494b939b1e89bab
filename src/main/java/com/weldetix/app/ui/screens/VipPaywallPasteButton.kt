/*
 * A text button that fills the card input from the clipboard, or reports through the view model
 * when the clipboard holds nothing usable.
 */
package com.weldetix.app.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.weldetix.app.ui.MainViewModel

internal class VipPaywallPasteButton(
    private val context: Context,
    private val vm: MainViewModel,
    private val cardInput: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            val clipText: String? = clipboard?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()
            if (!clipText.isNullOrEmpty()) {
                cardInput.value = clipText
            } else {
                vm.showMessage("剪贴板为空")
            }
        }, content = { VipPaywallPasteButtonLabel() })
    }
}
