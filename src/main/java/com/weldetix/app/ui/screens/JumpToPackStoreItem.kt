/*
 * Renders a full-width, rounded, elevated card for a lazy list: a bold welcome title, a muted
 * paragraph saying no offline voice pack is installed and which packs can be downloaded, and a
 * button. The caller supplies the navigation callback at construction, and the button calls it
 * unchanged, so this class keeps no state of its own.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class JumpToPackStoreItem(
    private val onJumpToPackStore: () -> Unit
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only be invoked where a
     * LazyItemScope receiver is in scope, such as inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("欢迎使用言刻伴读", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "当前尚未安装离线人声包。您可以前往「人声包」下载 63MB 标准全精度「小雅」甜美女声包开箱即用，或下载「ZipVoice 声音克隆包」上传 5 秒音频复刻任意专属人声。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // A larger gap than the one under the title separates the body text from the
                // action button.
                Spacer(Modifier.height(12.dp))
                Button(onClick = onJumpToPackStore) { Text("前往下载离线人声包") }
            }
        }
    }
}
