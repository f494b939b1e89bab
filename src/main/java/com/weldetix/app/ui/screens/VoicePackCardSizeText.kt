/*
 * Shows a pack's download size as a small label with one decimal place and an MB suffix. It uses
 * the secondary-container text colour and small padding.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.VoicePackSpec

@Suppress("INVISIBLE_MEMBER")
internal class VoicePackCardSizeText(
    private val spec: VoicePackSpec,
) {
    @Composable
    operator fun invoke() {
        // For example, a sizeMb of 12.36 renders as "12.4 MB". format uses the default locale, so
        // the decimal separator may be a comma.
        Text(
            text = "${"%.1f".format(spec.sizeMb)} MB",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
