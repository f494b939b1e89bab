/*
 * Builds the sandbox-and-guide screen by collecting MainViewModel flows as Compose state and
 * passing them to three items in one LazyColumn: controls, guide and settings. The view model
 * holds the data, and this screen forwards callbacks such as file import and server URL saves to
 * it. A local showServerUrlDialog flag is passed to the settings item, and while it is true a
 * dialog is drawn after the list. Saving the dialog calls vm.updateServerBaseUrl, and both save
 * and dismiss clear the flag.
 */
package com.weldetix.app.ui.screens

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weldetix.app.ui.MainViewModel

// Picks a vendor-specific hint for keeping the app alive in the background.
private fun buildPhoneBatteryKeepAliveTip(): String {
    // Maker and brand are joined and lowercased so one substring test covers either field; for
    // example "Xiaomi Redmi" becomes "xiaomi redmi" and matches the first branch.
    val manufacturer = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
    return when {
        // Branches are tested in order, so a string that names brands from two groups gets the
        // earlier hint, and any device that matches none gets the generic hint.
        manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ->
            "锁屏整晚不断连提示：点击上方按钮允许忽略电池优化；若仍被杀后台，可在「应用信息 -> 省电策略」中选择「无限制」。"

        manufacturer.contains("huawei") || manufacturer.contains("honor") ->
            "锁屏整晚不断连提示：点击上方按钮允许忽略电池优化；可在「系统设置 -> 应用启动管理」中关闭自动管理并勾选「允许后台活动」。"

        manufacturer.contains("vivo") || manufacturer.contains("iqoo") ->
            "锁屏整晚不断连提示：点击上方按钮允许忽略电池优化；可在「应用信息 -> 电量 -> 后台耗电管理」中勾选「允许后台高耗电」。"

        manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme") ->
            "锁屏整晚不断连提示：点击上方按钮允许忽略电池优化；若系统仍限制后台，可在「应用详情 -> 耗电管理」中开启「允许完全后台行为」。"

        else ->
            "锁屏整晚不断连提示：点击上方按钮允许忽略电池优化，并在手机系统的「应用详情 -> 电池/耗电管理」中设为「无限制 / 允许后台运行」。"
    }
}

@Composable
fun SandboxAndGuideScreen(vm: MainViewModel) {
    val context = LocalContext.current
    val sandboxParagraphs by vm.sandboxParagraphs.collectAsState()
    // Kept as a State object rather than unwrapped with by, so SandboxControlsItem receives the
    // State itself instead of a single value.
    val readingIdx = vm.readingParagraphIndex.collectAsState()
    val activeVoiceId by vm.activeVoiceId.collectAsState()
    val cpuThreads by vm.cpuThreads.collectAsState()
    val cloneSteps by vm.cloneSteps.collectAsState()
    val gapMs by vm.paragraphGapMs.collectAsState()
    val pageCacheSizeMb by vm.pageCacheSizeMb.collectAsState()
    val cleanSymbols by vm.cleanSymbols.collectAsState()
    val keepAliveEnabled by vm.keepAliveEnabled.collectAsState()
    val latencyMs by vm.lastLatencyMs.collectAsState()
    val serverBaseUrl by vm.serverBaseUrl.collectAsState()
    // remember builds the tip once and keeps it across recompositions instead of re-reading Build
    // each time.
    val batteryKeepAliveTip = remember { buildPhoneBatteryKeepAliveTip() }
    val showServerUrlDialog = remember { mutableStateOf(false) }

    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // OpenDocument returns null when the picker is cancelled, so only a chosen document is
            // imported.
            vm.importTxtSnippetForTesting(uri)
        }
    }

    // Looked up again on every recomposition; if no voice matches activeVoiceId, the name falls
    // back to "未选定".
    val currentVoice = vm.database.findVoiceById(activeVoiceId)
    val activeVoiceName = currentVoice?.name ?: "未选定"

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            SandboxControlsItem(
                readingIdx = readingIdx,
                model = vm,
                activeVoiceName = activeVoiceName,
                latencyMs = latencyMs,
                importLauncher = importLauncher,
                sandboxParagraphs = sandboxParagraphs
            )
        }

        item {
            SandboxGuideItem(context = context, model = vm)
        }

        item {
            SandboxSettingsItem(
                model = vm,
                context = context,
                batteryKeepAliveTip = batteryKeepAliveTip,
                cpuThreads = cpuThreads,
                cloneSteps = cloneSteps,
                gapMs = gapMs,
                pageCacheSizeMb = pageCacheSizeMb,
                cleanSymbols = cleanSymbols,
                keepAliveEnabled = keepAliveEnabled,
                serverBaseUrl = serverBaseUrl,
                showServerUrlDialog = showServerUrlDialog
            )
        }
    }

    // Drawn outside the LazyColumn, so the dialog does not depend on the settings item being on
    // screen.
    if (showServerUrlDialog.value) {
        ServerUrlConfigDialog(
            currentUrl = serverBaseUrl,
            onDismiss = { showServerUrlDialog.value = false },
            onSave = { newUrl ->
                vm.updateServerBaseUrl(newUrl)
                showServerUrlDialog.value = false
            }
        )
    }
}
