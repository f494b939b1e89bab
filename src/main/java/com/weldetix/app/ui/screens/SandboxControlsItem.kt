/*
 * Puts the chapter audition console in a full-width elevated card with 18 dp corners. readingIdx
 * is passed on as it is, while latencyMs and sandboxParagraphs are wrapped as State.
 */
package com.weldetix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel

// List item holding the card of the chapter audition console.
@Composable
internal fun SandboxControlsItem(
    readingIdx: State<Int>,
    model: MainViewModel,
    activeVoiceName: String,
    latencyMs: Long,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    sandboxParagraphs: List<String>,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        // rememberUpdatedState keeps one State object across recompositions and only replaces its
        // value. The column therefore reads the newest latency and paragraph list through a stable
        // reference.
        SandboxAndGuideScreenColumn(
            readingIdx,
            model,
            activeVoiceName,
            rememberUpdatedState(latencyMs),
            importLauncher,
            rememberUpdatedState(sandboxParagraphs)
        )
    }
}
