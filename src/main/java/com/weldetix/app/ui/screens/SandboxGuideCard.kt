/*
 * Wraps the sandbox settings content in a full-width elevated card for use as a lazy list item.
 * The card hands all its constructor values to SandboxCardContent unchanged and reads none of them
 * itself.
 */
package com.weldetix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel

// List item holding the full-width card with the sandbox settings and guide.
internal class SandboxGuideCard(
    private val vm: MainViewModel,
    private val context: Context,
    private val batteryGuideTip: String,
    private val cpuThreads: State<Int>,
    private val cloneSteps: State<Int>,
    private val paragraphGapMs: State<Int>,
    private val pageCacheMb: State<Double>,
    private val cleanSymbols: State<Boolean>,
    private val keepAlive: State<Boolean>,
    private val serverUrl: State<String>,
    private val showServerDialog: MutableState<Boolean>,
) {
    /**
     * As with the step chips, content() returns a lambda instead of drawing; it must be run in a
     * LazyItemScope, such as an item block, for the card to appear.
     */
    @Composable
    fun content(): @Composable LazyItemScope.() -> Unit {
        return {
            val shape = RoundedCornerShape(18.dp)
            // SandboxCardContent supplies the card's content; showServerDialog is the only
            // MutableState passed, so only that value can be written back through these
            // parameters.
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(), shape = shape, content = SandboxCardContent(
                    vm,
                    context,
                    batteryGuideTip,
                    cpuThreads,
                    cloneSteps,
                    paragraphGapMs,
                    pageCacheMb,
                    cleanSymbols,
                    keepAlive,
                    serverUrl,
                    showServerDialog
                )
            )
        }
    }
}
