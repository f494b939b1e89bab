/*
 * Renders the text of one tag in the small label style with tight padding, for use inside
 * VoicePackCardTagRow's chip.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("INVISIBLE_MEMBER")
internal class VoicePackCardTagText(
    private val tag: String,
) {
    @Composable
    operator fun invoke() {
        // No colour is set here, so the text takes the content colour from the enclosing Surface.
        Text(
            text = tag,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
