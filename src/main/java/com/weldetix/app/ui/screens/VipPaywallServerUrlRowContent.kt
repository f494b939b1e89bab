/*
 * Fills a row with a 15dp server icon, a 4dp gap and a small label with the current server
 * address. Because serverUrl.value is read during composition, the label updates whenever that
 * State changes.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VipPaywallServerUrlRowContent(
    private val serverUrl: State<String>,
) {

    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // The icon is decorative and has no content description, so accessibility services
        // announce only the label.
        Icon(
            imageVector = Icons.Default.Dns,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The current URL is inserted as is, with no trimming or shortening, so long addresses
        // make the label longer.
        Text(
            "服务器地址设置（当前：${serverUrl.value}）",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
        )
    }
}
