/*
 * A dialog that holds a local text buffer seeded from currentUrl. Save passes that buffer to
 * onSave. Cancel or a tap outside calls onDismiss and leaves the stored address unchanged.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Edits the member server address. The field starts from currentUrl; onSave gets the text as
 * typed, and the database normalises it.
 */
@Composable
internal fun ServerUrlConfigDialog(
    currentUrl: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // remember has no key, so the field keeps the first currentUrl even if currentUrl changes
    // while the dialog is open. Edits stay here until Save.
    val input = remember { mutableStateOf(currentUrl) }
    // Neither button hides the dialog by itself. The caller must do it, as VipPaywallGateScreen
    // does in both onDismiss and onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("服务器地址设置") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("会员同步与激活码兑换使用的服务器地址；留空则恢复默认地址。",
                    style = MaterialTheme.typography.bodySmall
                )
                // singleLine keeps Enter from adding a line break to the address.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("服务器地址") },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(input.value) }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
