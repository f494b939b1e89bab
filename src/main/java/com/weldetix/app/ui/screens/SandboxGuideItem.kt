/*
 * Shows the local bridge's Legado import address and copies it to the clipboard on tap. The view
 * model then shows a confirmation message.
 */
package com.weldetix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel

// Guide card for importing the local bridge into Legado; the address follows the app's active voice.
@Composable
internal fun SandboxGuideItem(context: Context, model: MainViewModel) {
    val importUrl = "http://127.0.0.1:${model.app.legadoServer.port}/legado/config/active.json"
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("「阅读 (Legado)」导入指南", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "在「阅读」APP 的朗读引擎中选择网络导入，粘贴下方地址，即可用本 APP 当前音色离线朗读。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(importUrl, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            // If getSystemService returns null, nothing is copied, but the confirmation message is
            // still shown.
            FilledTonalButton(onClick = {
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText("Legado", importUrl))
                model.showMessage("已复制导入地址")
            }) {
                // The icon has no content description, so the button's text is what accessibility
                // services read.
                Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("复制导入地址")
            }
        }
    }
}
