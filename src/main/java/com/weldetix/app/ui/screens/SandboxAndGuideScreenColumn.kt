/*
 * Lays out a chapter-reading console inside the caller's column, drawing on State values the
 * caller passes in and on calls to the view model. One reading index drives the whole screen: a
 * negative value means nothing is playing, and any other value picks the start/stop label and the
 * highlighted paragraph. The button and each paragraph start or stop reading through the view
 * model. The quick tool buttons are handed to FlowRowContent along with the text-file picker
 * launcher.
 */
package com.weldetix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel

// Card content of the chapter audition console: header, quick tools, paragraph list and hint.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SandboxAndGuideScreenColumn(
    readingIdx: State<Int>,
    vm: MainViewModel,
    activeName: String,
    lastLatency: State<Long>,
    txtPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    paragraphs: State<List<String>>
) {
        Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("章节试听调试台", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // The latency suffix shows only when lastLatency is above zero. A value of
                        // 350 appends " · 首句 350ms", while 0 shows the voice name alone.
                        Text(
                            "当前音色：$activeName" +
                                if (lastLatency.value > 0) " · 首句 ${lastLatency.value}ms" else "",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // Any index of 0 or more counts as reading in progress, so a tap stops it. At
                    // -1 a tap starts from the first paragraph.
                    Button(onClick = { if (readingIdx.value >= 0) vm.stopChapterReading() else vm.startChapterReadingFrom(0) }) {
                        Text(if (readingIdx.value >= 0) "停止章节阅读" else "开始章节阅读")
                    }
                }
                // FlowRow wraps the tool buttons onto more lines when the card is too narrow for
                // them.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlowRowContent(vm, txtPicker)
                }
                HorizontalDivider()
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Reading both State values here means a change to the list or the index
                    // recomposes the rows. An empty list draws no rows, but the divider and hint
                    // still show.
                    for ((i, p) in paragraphs.value.withIndex()) {
                        val current = i == readingIdx.value
                        // A tap always restarts from index i, even when that paragraph is already
                        // the current one.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { vm.startChapterReadingFrom(i) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (current) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                        ) {
                            Text(
                                p,
                                modifier = Modifier.padding(10.dp),
                                color = if (current) MaterialTheme.colorScheme.onPrimaryContainer
                                else MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
                // This static hint matches the tap-to-play behaviour of the rows above.
                Text("提示：点击任意一段可从该段起播；正式看小说与书源管理可直接搭配手机上的「阅读 (Legado)」APP 使用。", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
}
