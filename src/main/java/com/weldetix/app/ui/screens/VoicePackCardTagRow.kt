/*
 * Draws each of a pack's tags as its own small chip with rounded corners and a surface-variant
 * background. The text inside each chip is drawn by VoicePackCardTagText.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.VoicePackSpec

@Suppress("INVISIBLE_MEMBER")
internal class VoicePackCardTagRow(
    private val spec: VoicePackSpec,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Chips are emitted into the caller's layout in list order, and an empty tag list emits
        // nothing.
        spec.tags.forEach { tag ->
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                // A new wrapper is built on each recomposition, and it holds only the tag string.
                VoicePackCardTagText(tag).invoke()
            }
        }
    }
}
