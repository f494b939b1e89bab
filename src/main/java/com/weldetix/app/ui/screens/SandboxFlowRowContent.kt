/*
 * Builds the quick-tool row of the sandbox console inside a FlowRow: two chips that load sample
 * paragraphs into the view model and a button that opens a plain-text file picker. The public
 * extension wraps a private holder class, so Content runs in the caller's FlowRowScope with the
 * view model and launcher it was given. The picked file's Uri arrives through the launcher's
 * result handler, which comes with the launcher from the caller.
 */
package com.weldetix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel

private class SandboxFlowRowContent(
    private val vm: MainViewModel,
    private val txtPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Remembered per view model instance, so recompositions reuse the same onClick lambda and
        // only a new vm makes a new one.
        val loadNovelSample = remember(vm) {
            { vm.loadSampleSnippet(MainViewModel.DEFAULT_NOVEL_PARAGRAPHS) }
        }
        // selected stays false, so the chip works as a one-shot action rather than a toggle.
        FilterChip(
            selected = false,
            onClick = loadNovelSample,
            label = { Text("小说样例") },
        )
        // Same loader as the first chip, but with an inline list of four lines.
        val loadWordCaseSample = remember(vm) {
            {
                vm.loadSampleSnippet(
                    listOf(
                        "第二章 雨夜旧宅",
                        "窗外惊雷炸响，老旧的怀表停在了子时三刻。******",
                        "侦探推了推鼻梁上的金丝眼镜，低声问道：“当晚除了管家，还有谁进过书房？”",
                        "少女攥紧衣角，声音微颤：“没……没有人，至少我离开前门是反锁的。”",
                    ),
                )
            }
        }
        FilterChip(
            selected = false,
            onClick = loadWordCaseSample,
            label = { Text("WordCase 坏例") },
        )
        // The picker is limited to the text/plain MIME type.
        OutlinedButton(
            modifier = Modifier
                .height(32.dp),
            onClick = { txtPicker.launch(arrayOf("text/plain")) },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp),
        ) {
            Text(
                text = "导入 TXT",
            )
        }
    }
}

// The quick tools of the sandbox console: the two sample chips and the TXT import.
@Composable
internal fun FlowRowScope.FlowRowContent(vm: MainViewModel, txtPicker: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // with supplies the holder as a second receiver beside the FlowRowScope, which Content as a
    // member extension needs.
    with(SandboxFlowRowContent(vm, txtPicker)) { Content() }
}
