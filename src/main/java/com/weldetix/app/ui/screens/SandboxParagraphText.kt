/*
 * Renders one paragraph as padded body text, switching weight and color on the active flag.
 */
package com.weldetix.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp

private class SandboxParagraphText(
    private val active: Boolean,
    private val para: String,
) {
    @Composable
    fun Content() {
        // When active, SemiBold text in onPrimaryContainer is used, the color meant for a
        // primary-container background; otherwise Normal weight in onSurface.
        Text(
            text = para,
            modifier = Modifier.padding(10.dp),
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            color = if (active) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
