/*
 * Shows the member status collected from model.vipState. Each emission recomposes the dialog, so
 * the plan, detail, expiry, error and busy state stay current. The typed activation code is local
 * to the dialog and is shared with ActivationCodeField. Sync and Redeem act on the model, while
 * Close and a tap outside both call onClose.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The member centre opened from the top bar's badge: plan, detail, expiry and device id, with
 * sync, redeem and close.
 */
@Composable
fun VipMemberCenterDialog(model: MainViewModel, onClose: () -> Unit) {
    val vipState = model.vipState.collectAsState()
    // The typed code lives only while the dialog is in composition, so reopening the dialog starts
    // with an empty field.
    val cardInput = remember { mutableStateOf("") }
    // An expiry of 0 means no plan has been synced, so no date is shown.
    val expireAt = vipState.value.expireAtEpochSec
    val expireText = if (expireAt > 0) {
        // Seconds become milliseconds for Date, so 1,000 s becomes 1,000,000 ms. The result is
        // formatted in the device's time zone.
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(expireAt * 1000L))
    } else "—"

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("会员中心", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape around
                // the shared status badge.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f),
                    content = { VipPaywallGateSurfaceContent(vipState)() }
                )
                Text("会员套餐：${vipState.value.planType}", style = MaterialTheme.typography.bodyMedium)
                Text(vipState.value.detailText, style = MaterialTheme.typography.bodySmall)
                Text("到期时间：$expireText", style = MaterialTheme.typography.bodySmall)
                Text("设备 ID：${model.vipManager.shortDeviceId}", style = MaterialTheme.typography.bodySmall)
                // The error line appears only when lastError has non-blank text.
                if (vipState.value.lastError.isNotBlank()) {
                    Text(vipState.value.lastError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The field and its paste button edit the same cardInput that Redeem sends.
                ActivationCodeField(model, cardInput)
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) { Text("关闭") }
        },
        dismissButton = {
            Row {
                // Both actions are disabled while isBusy is set, so these buttons cannot start a
                // second request until the current one ends.
                TextButton(onClick = { model.syncVipStatus() }, enabled = !vipState.value.isBusy) { Text("同步") }
                TextButton(
                    onClick = { model.redeemVipCard(cardInput.value) { ok -> if (ok) cardInput.value = "" } },
                    enabled = !vipState.value.isBusy
                ) { Text("兑换") }
            }
        }
    )
}
