/*
 * Renders the voice pack store as one scrolling list driven by the view model's state flows:
 * install states keyed by pack id, the selected mirror and a custom mirror prefix are collected
 * into Compose state on every emission. Each catalog pack is drawn by VoicePackCard from its
 * PackInstallState, and the card's buttons call back into PackStoreScreen. The screen forwards
 * download, cancel and delete requests to the view model and local imports to its installer. A
 * local import needs two steps in order: the pack id is stored in remembered state before the
 * document picker opens, and the picker's result reads it back.
 */
package com.weldetix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.DownloadMirror
import com.weldetix.app.data.PackInstallState
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.data.VoicePackSpec
import com.weldetix.app.ui.MainViewModel
import kotlinx.coroutines.launch

/**
 * Voice pack store: mirror selection, installed stats, pack cards (with an
 * installed-only filter), delete confirmation, and local archive import via SAF.
 */
@Composable
fun PackStoreScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Map from pack id to install state; a pack with no entry is treated as NotInstalled when its
    // card is built.
    val packStates = vm.packStates.collectAsState()
    val installStates by packStates
    val selectedMirror by vm.selectedMirror.collectAsState()
    val customMirrorPrefix by vm.customMirrorPrefix.collectAsState()
    var showInstalledOnly by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation dialog is showing; holding the whole spec lets the
    // dialog show the pack title.
    val confirmDeleteState = remember { mutableStateOf<VoicePackSpec?>(null) }
    var confirmDeleteSpec by confirmDeleteState
    // Remembers which pack the open document picker is for, because the picker result carries only
    // a Uri; each new import request overwrites it. Saved, so it outlives a recreated activity.
    val pendingLocalImportState = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingLocalImportPackId by pendingLocalImportState

    // OpenDocument hands back null when the user backs out of the picker, so both early returns
    // below leave the state unchanged.
    val localImportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A result with no recorded pack id has nothing to import into, so it is ignored.
        val packId = pendingLocalImportPackId ?: return@rememberLauncherForActivityResult
        // Resolve the picked file's display name, falling back to a default.
        var displayName = "pack.tar.bz2"
        // query can return null, and use closes the cursor even if reading throws; in either case
        // the default name is kept.
        ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            // getColumnIndex gives -1 when the provider lacks DISPLAY_NAME, and moveToFirst is
            // false for an empty cursor; both keep the default.
            if (col >= 0 && cursor.moveToFirst()) {
                displayName = cursor.getString(col) ?: displayName
            }
        }
        // Runs in the composition's coroutine scope, which is cancelled if the screen leaves
        // composition before the import finishes.
        scope.launch {
            vm.installer.importArchive(packId, uri, displayName)
        }
    }

    // Example: states {a: Installed(120.0 MB), b: Downloading, c: Installed(35.5 MB)} give
    // installedCount 2 and totalUsedMb 155.5; downloading or extracting packs count toward
    // neither.
    val installedCount = installStates.values.count { it is PackInstallState.Installed }
    val totalUsedMb = installStates.values
        .filterIsInstance<PackInstallState.Installed>()
        .sumOf { it.diskUsageMb }

    // Recomputed only when the filter toggle or the state map changes; filtering keeps the
    // catalog's order. With the filter on and nothing installed, the list shows only the two
    // header items.
    val visiblePacks = remember(showInstalledOnly, installStates) {
        if (showInstalledOnly) {
            VoicePackCatalog.ALL_PACKS.filter { installStates[it.id] is PackInstallState.Installed }
        } else {
            VoicePackCatalog.ALL_PACKS
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Mirror selector and storage summary share one item so they scroll together as the list
        // header.
        item {
            // Mirror selector sits at the top of the list.
            MirrorSelector(
                vm = vm,
                selectedMirror = selectedMirror,
                customMirrorPrefix = customMirrorPrefix,
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both figures come from the same installStates snapshot as the filter, so the
                    // header and chip counts always agree.
                    Text("已安装声音包：$installedCount 个")
                    Text("总占用：$totalUsedMb MB")
                }
            }
        }
        item {
            // Single "只看已安装" FilterChip toggling the installed-only filter.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label's prefix symbol repeats the selected state, and the count stays the
                // total installed, not the number of visible cards.
                FilterChip(
                    selected = showInstalledOnly,
                    onClick = { showInstalledOnly = !showInstalledOnly },
                    label = {
                        Text(
                            if (showInstalledOnly) "✓ 只看已安装（$installedCount）"
                            else "□ 只看已安装（$installedCount）"
                        )
                    }
                )
            }
        }
        // Keying by pack id keeps each card's identity when the filter adds or removes rows;
        // LazyColumn throws if two catalog entries share an id.
        items(visiblePacks.size, key = { visiblePacks[it].id },
            contentType = PackStoreScreenItemsType({ null }, visiblePacks)) {
            PackStoreScreenItemContent(visiblePacks, vm, localImportLauncher, packStates,
                pendingLocalImportState, confirmDeleteState).invoke(this, it)
        }
    }

    // Destructive-action confirmation dialog: every delete demands an explicit
    // second tap.
    confirmDeleteSpec?.let { spec ->
        AlertDialog(
            onDismissRequest = { confirmDeleteSpec = null },
            title = { Text("删除声音包") },
            text = {
                Text("确定删除「${spec.title}」吗？删除后将立即释放手机存储空间，后续仍可随时免费重新下载。")
            },
            confirmButton = {
                Button(
                    onClick = {
                        val packId = spec.id
                        confirmDeleteSpec = null
                        scope.launch { vm.deletePack(packId) }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteSpec = null }) { Text("取消") }
            }
        )
    }
}

/** Per-pack card with one UI branch per install state. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VoicePackCard(
    spec: VoicePackSpec,
    state: PackInstallState,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onImportLocal: () -> Unit,
    onRequestDelete: () -> Unit
) {
    // VoicePackCard has no state of its own: everything comes from spec and state, and every
    // action goes out through the four callbacks.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(spec.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(spec.subtitle, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary)
                }
                // The tag sits in a rounded tinted surface on the right, while the title column
                // takes the remaining width through weight(1f).
                Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    VoicePackTag(spec = spec)
                }
            }
            // Chips for the pack, wrapping onto further lines when needed.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                VoicePackChips(spec = spec)
            }
            Text(spec.description, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Actions depend on state: NotInstalled and Error offer download and local import,
            // Downloading offers cancel, Extracting offers none, and Installed offers delete.
            when (state) {
                is PackInstallState.NotInstalled -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) stretches the download button over the space the outlined
                        // local-import button leaves free.
                        Button(
                            onClick = onDownload,
                            modifier = Modifier.weight(1f)
                        ) { Text("📥 下载") }
                        OutlinedButton(onClick = onImportLocal) { Text("📂 本地") }
                    }
                }
                is PackInstallState.Downloading -> {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // progress is read inside a lambda, so new values only redraw the bar; the
                        // indicator expects a fraction from 0 to 1 and clamps values outside it.
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                        )
                        Row(
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Example: downloadedMb 12.345 and totalMb 80 render as "(12.3 / 80.0
                            // MB)" after the status text; format uses the default locale, so the
                            // decimal separator can be a comma.
                            Text(
                                "${state.statusText} (${"%.1f".format(state.downloadedMb)} / ${"%.1f".format(state.totalMb)} MB)",
                                style = MaterialTheme.typography.labelSmall
                            )
                            TextButton(onClick = onCancel) { Text("⏹ 取消") }
                        }
                    }
                }
                is PackInstallState.Extracting -> {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // No progress value is passed, so the bar runs as indeterminate while
                        // extraction is under way.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            state.statusText,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                is PackInstallState.Installed -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "✅ 已安装就绪（本地占用 ${"%.1f".format(state.diskUsageMb)} MB）",
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // Only opens the confirmation dialog in PackStoreScreen; deletion starts
                        // after the user confirms there.
                        OutlinedButton(
                            onClick = onRequestDelete,
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error
                            )
                        ) { Text("🗑 删除") }
                    }
                }
                is PackInstallState.Error -> {
                    // The error message replaces the progress area, and the retry row below gives
                    // a way out of the error state.
                    Text(
                        state.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Retry reuses the same onDownload callback as a first download, so the
                        // view model gets an identical startDownload call.
                        Button(
                            onClick = onDownload,
                            modifier = Modifier.weight(1f)
                        ) { Text("↻ 重试") }
                        OutlinedButton(onClick = onImportLocal) { Text("📂 本地") }
                    }
                }
            }
        }
    }
}

/**
 * Mirror chips for every DownloadMirror and, for CUSTOM, the prefix field; both are stored through
 * the database, and the next download resolves its URL from them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MirrorSelector(
    vm: MainViewModel,
    selectedMirror: DownloadMirror,
    customMirrorPrefix: String,
) {
    // Edits stay local until saved, because the stored prefix is normalised with a trailing slash.
    var prefixInput by remember(customMirrorPrefix) { mutableStateOf(customMirrorPrefix) }
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("下载镜像源", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DownloadMirror.entries.forEach { mirror ->
                    FilterChip(
                        selected = mirror == selectedMirror,
                        onClick = { vm.database.setMirror(mirror) },
                        label = { Text(mirror.label) }
                    )
                }
            }
            Text(selectedMirror.hint, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (selectedMirror == DownloadMirror.CUSTOM) {
                OutlinedTextField(
                    value = prefixInput,
                    onValueChange = { prefixInput = it },
                    label = { Text("镜像前缀地址") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                TextButton(onClick = { vm.database.setCustomMirrorPrefix(prefixInput) }) { Text("保存前缀") }
            }
        }
    }
}

/** The pack's tags as chips; called inside the card's FlowRow. */
@Composable
private fun FlowRowScope.VoicePackChips(spec: VoicePackSpec) {
    VoicePackCardTagRow(spec).invoke(this)
}

/** The pack's download size, shown in the tinted surface beside the title. */
@Composable
private fun VoicePackTag(spec: VoicePackSpec) {
    VoicePackCardSizeText(spec).invoke()
}
