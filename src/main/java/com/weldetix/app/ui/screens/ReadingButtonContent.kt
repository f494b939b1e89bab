/*
 * Renders the icon and label of the continuous-read button from one shared index: any value of
 * zero or more shows the stop icon with "停止试读", and a negative value shows the play icon with
 * "连续试读".
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the continuous read button: stop icon and label while a paragraph is being read.
@Composable
internal fun RowScope.ReadingButtonContent(readingIdx: State<Int>) {
    // Reading readingIdx.value here subscribes this composable to the State, so the icon and label
    // redraw whenever the index crosses zero.
    Icon(
        if (readingIdx.value >= 0) Icons.Default.Stop else Icons.Default.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text(if (readingIdx.value >= 0) "停止试读" else "连续试读")
}
