/*
 * Builds the membership activation gate as a padded column with 8dp spacing. It shows a
 * pill-shaped tinted badge, a heading, the detail text from the VIP state, an error line when
 * there is one, and a full-width button that asks the view model to sync VIP status. Every value
 * is read from vipState.value during composition, so a change to that State redraws the column.
 * The button is disabled while the state reports isBusy.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.VipUiState
import com.weldetix.app.ui.MainViewModel

internal class VipPaywallGateColumnContent(
    private val vm: MainViewModel,
    private val vipState: State<VipUiState>,
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
                content = {
                    VipPaywallGateSurfaceContent(vipState)()
                })
            Text(
                "言刻伴读 · 会员激活中心",
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(vipState.value.detailText,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium
            )
            // isNotBlank hides the error line for both empty and whitespace-only messages.
            if (vipState.value.lastError.isNotBlank()) {
                Text(vipState.value.lastError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button(
                onClick = { vm.syncVipStatus() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vipState.value.isBusy,
                content = {
                    VipPaywallGateButtonContent(vipState)(this)
                })
        }
    }
}
