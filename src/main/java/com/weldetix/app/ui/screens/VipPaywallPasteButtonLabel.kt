package com.weldetix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the paste button beside the activation-code field.
@Composable
internal fun VipPaywallPasteButtonLabel() {
    Text("粘贴")
}
