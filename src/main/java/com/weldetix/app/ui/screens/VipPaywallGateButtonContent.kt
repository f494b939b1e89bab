/*
 * Keeps the VIP state and, when invoked in a RowScope, draws an indicator, a 6 dp gap and a label.
 * All three switch together on isBusy.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.VipUiState

/**
 * Label of the sync button: a spinner while isBusy, else the sync icon.
 */
internal class VipPaywallGateButtonContent(
    private val vipState: State<VipUiState>,
) {

    /**
     * Reading vipState.value here makes the label recompose whenever isBusy flips. The spinner and
     * the icon are both 16 dp, so the text does not move when they swap.
     */
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        if (vipState.value.isBusy) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Icon(
                imageVector = Icons.Default.Sync,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(if (vipState.value.isBusy) "正在同步会员状态…" else "联网同步会员状态")
    }
}
