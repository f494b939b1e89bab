/*
 * A scrollable column that collects vipState, serverBaseUrl and packStates from the model. It
 * keeps two local values: the typed activation code and whether the server dialog is open. The
 * status card, code field and redeem button work on vipState. The server row opens
 * ServerUrlConfigDialog, whose Save goes to updateServerBaseUrl. The cleanup row runs
 * VipPaywallDeleteDownloadsAction in a composition-bound coroutine and shows disk use measured
 * again after packStates changes.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel
import kotlinx.coroutines.launch

/**
 * The full-screen licence gate shown while VIP is not active: status and sync, activation code
 * with paste and redeem, the server address and the cleanup of downloaded packs.
 */
@Composable
fun VipPaywallGateScreen(model: MainViewModel) {
    // This scope is cancelled when the screen leaves composition, which also cancels a cleanup
    // still running.
    val scope = rememberCoroutineScope()
    val vipState = model.vipState.collectAsState()
    val serverUrl = model.serverBaseUrl.collectAsState()
    // Delegated with by, so packStates is a plain value that can serve as a remember key.
    val packStates by model.packStates.collectAsState()
    val cardInput = remember { mutableStateOf("") }
    val showServerUrlDialog = remember { mutableStateOf(false) }
    // Measured again whenever an install state changes, so the row shows the space a cleanup frees.
    val usedDiskMb = remember(packStates) { model.packManager.getTotalUsedStorageMb() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        ) {
            VipPaywallGateColumnContent(model, vipState)(this)
        }
        // The member centre shows the same field but with its own buffer, so text typed here does
        // not carry over.
        ActivationCodeField(model, cardInput)
        // A redeemed code is cleared from the field; a refused one stays for correction.
        Button(
            onClick = { model.redeemVipCard(cardInput.value) { ok -> if (ok) cardInput.value = "" } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vipState.value.isBusy
        ) {
            Text("兑换激活码")
        }
        Text(vipState.value.xianyuTip,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(onClick = { showServerUrlDialog.value = true }) {
            VipPaywallServerUrlRowContent(serverUrl)(this)
        }
        // The cleanup runs inside scope.launch. The size shown changes only once packStates
        // changes, because usedDiskMb is keyed on it.
        TextButton(onClick = { scope.launch { VipPaywallDeleteDownloadsAction(model)() } }) {
            VipPaywallCleanupRowContent(usedDiskMb)(this)
        }
    }

    // The dialog exists only while the flag is true. Both callbacks reset it, and Save first
    // passes the raw text to updateServerBaseUrl.
    if (showServerUrlDialog.value) {
        ServerUrlConfigDialog(
            currentUrl = serverUrl.value,
            onDismiss = { showServerUrlDialog.value = false },
            onSave = { newUrl ->
                model.updateServerBaseUrl(newUrl)
                showServerUrlDialog.value = false
            }
        )
    }
}

/** The activation-code field with its paste button, shared by the gate and the member centre. */
@Composable
internal fun ActivationCodeField(model: MainViewModel, cardInput: MutableState<String>) {
    // The context comes from the composition and goes to the paste button, which fills the same
    // cardInput.
    val context = LocalContext.current
    // singleLine keeps Enter from adding a line break to the code.
    OutlinedTextField(
        value = cardInput.value,
        onValueChange = { cardInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("激活码") },
        singleLine = true,
        trailingIcon = { VipPaywallPasteButton(context, model, cardInput)() }
    )
}
