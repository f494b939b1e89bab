/*
 * Returns a ColumnScope lambda that draws the listening-settings card. Each control writes
 * straight to vm.database, the view model or ttsManager, and shows the value from the State it was
 * given. A control therefore redraws only when the owner of that State updates it. The server row
 * only sets showServerDialog to true; it does not edit the address itself.
 */
package com.weldetix.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel
import kotlin.math.roundToInt

/**
 * Content of the settings card. Every value is stored through the database, which keeps it within
 * its bounds; the states are read here, so a change redraws only the card.
 */
internal fun SandboxCardContent(
    vm: MainViewModel,
    context: Context,
    batteryGuideTip: String,
    cpuThreads: State<Int>,
    cloneSteps: State<Int>,
    paragraphGapMs: State<Int>,
    pageCacheMb: State<Double>,
    cleanSymbols: State<Boolean>,
    keepAlive: State<Boolean>,
    serverUrl: State<String>,
    showServerDialog: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("听书设置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("CPU 推理线程：${cpuThreads.value}", style = MaterialTheme.typography.bodySmall)
        // steps = 6 gives eight stops, 1 through 8. The float is rounded before storing, so 3.6
        // stores 4.
        Slider(
            value = cpuThreads.value.toFloat(),
            onValueChange = { vm.database.setCpuThreads(it.roundToInt()) },
            valueRange = 1f..8f,
            steps = 6
        )
        Text("克隆推理步数：${cloneSteps.value} 步", style = MaterialTheme.typography.bodySmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The picker gets the State itself, so it reads the current step count on its own.
            StepsPicker(vm, cloneSteps)
        }
        Text("段落间隔：${paragraphGapMs.value} ms", style = MaterialTheme.typography.bodySmall)
        // With no steps this slider is continuous over 10 to 350 ms. Every drag event rounds and
        // stores a value, for example 123.6 becomes 124.
        Slider(
            value = paragraphGapMs.value.toFloat(),
            onValueChange = { vm.database.setParagraphGapMs(it.roundToInt()) },
            valueRange = 10f..350f
        )
        // The new switch value is stored directly; the switch shows it once cleanSymbols changes.
        SettingSwitchRow("朗读前清理特殊符号", cleanSymbols.value) { vm.database.setCleanSymbols(it) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Formats to one decimal in the device locale, so 12.345 shows as 12.3.
            Text("整页音频缓存：${"%.1f".format(pageCacheMb.value)} MB",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = { vm.ttsManager.clearPageAudioCache() }) { Text("清空缓存") }
        }
        HorizontalDivider()
        // Unlike the other switch, this goes through vm.toggleKeepAlive and not vm.database.
        SettingSwitchRow("息屏听书后台常驻守护", keepAlive.value) { vm.toggleKeepAlive(it) }
        // Opens the system prompt that exempts the package named in the package: Uri, which is
        // this app, from battery optimisation.
        OutlinedButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            )
        }) {
            Text("允许忽略电池优化")
        }
        Text(batteryGuideTip, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The button's label is the server-address row built from serverUrl.
        TextButton(onClick = { showServerDialog.value = true }) {
            VipPaywallServerUrlRowContent(serverUrl)(this)
        }
    }
}

// A label with a switch at the row's end.
@Composable
private fun SettingSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the remaining width, which pushes the switch to the end.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // The switch keeps no state of its own. It shows checked as given and reports taps through
        // onCheckedChange.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
