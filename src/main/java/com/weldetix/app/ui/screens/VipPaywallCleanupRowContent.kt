/*
 * Fills a row with a 16dp sweep icon, a 6dp gap and a label offering to delete downloaded voice
 * packs, followed by the disk size given at construction.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VipPaywallCleanupRowContent(
    private val usedDiskMb: Double,
) {

    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // The icon has a null content description, so screen readers skip it and only the label is
        // read.
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        // The size has one decimal and uses the device's default locale, so 123.456 shows as
        // "123.5" (or "123,5" in comma-decimal locales).
        Text("删除本地已下载语音包（释放手机空间 · ${"%.1f".format(usedDiskMb)} MB）",
            style = MaterialTheme.typography.labelMedium
        )
    }
}
