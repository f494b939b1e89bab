/*
 * Builds the voice-cloning workshop screen as one scrolling list of cards that is driven by the
 * view model's flows. Pack install states, the clone draft, recorder status, preview playback and
 * the clone settings are collected as Compose state and handed down to the card composables.
 * Reference audio arrives in one of two ways: the document picker resolves a display name and
 * passes the URI to the view model, or the permission launcher starts mic recording once access is
 * granted. Which cards appear depends on whether a clone pack is installed and whether the draft
 * holds a clip. A separate canvas draws amplitude bars and highlights a chosen range.
 */
package com.weldetix.app.ui.screens

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.PackInstallState
import com.weldetix.app.engine.DecodedAudioClip
import com.weldetix.app.ui.CloneDraftState
import com.weldetix.app.ui.MainViewModel

@Composable
fun WorkshopScreen(
    vm: MainViewModel,
    onJumpToPackStore: () -> Unit,
    onSavedJumpToVoices: () -> Unit,
) {
    // The context is read during composition so that the picker callback can reach the content
    // resolver, and it is also passed to the setup card.
    val context = LocalContext.current
    val packStates by vm.packStates.collectAsState()
    val cloneDraft by vm.cloneDraft.collectAsState()
    val isRecording by vm.sampleRecorder.isRecording.collectAsState()
    val recordedSeconds by vm.sampleRecorder.recordedSeconds.collectAsState()
    val level by vm.sampleRecorder.level.collectAsState()
    val isPreviewPlaying by vm.isPreviewPlaying.collectAsState()
    val cloneGuidanceScale by vm.cloneGuidanceScale.collectAsState()
    val cloneSteps by vm.cloneSteps.collectAsState()
    val cloneEnginePref by vm.cloneEnginePref.collectAsState()

    // A pack counts as installed only when its state is Installed; a missing key yields null, and
    // null fails the `is` check.
    val isInt8Installed = packStates["zipvoice-distill-int8"] is PackInstallState.Installed
    val isFp32Installed = packStates["zipvoice-distill-fp32"] is PackInstallState.Installed
    val anyInstalled = isInt8Installed || isFp32Installed

    // Handed on as state holders, since the settings card writes into them: the clone's speed,
    // pitch and warmth; sampleText and voiceName are the test text and the new voice's name.
    val clonePitch = remember { mutableFloatStateOf(0f) }
    val cloneSpeed = remember { mutableFloatStateOf(1f) }
    val cloneWarmth = remember { mutableFloatStateOf(0f) }
    val voiceName = remember { mutableStateOf("") }
    val sampleText = remember { mutableStateOf("山雨欲来风满楼，他缓缓合上手中书卷，沉声说道：“这一局棋，现在才刚刚开始。”") }

    val openDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // This fallback name stays in place if the query returns no cursor, the DISPLAY_NAME
            // column is absent (index -1), the cursor is empty or the stored value is null.
            var displayName = "已选参考音频"
            // `use` closes the cursor even if reading it throws.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) {
                    displayName = cursor.getString(nameIndex) ?: displayName
                }
            }
            vm.loadAudioFileForCloning(uri, displayName)
        }
    }

    // The permission request itself is launched from the setup card, which receives this launcher.
    // On a grant, recording starts; on a denial, only a message is shown.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            vm.startMicRecordingForCloning()
        } else {
            vm.showMessage("需要麦克风权限才能现场录制声音样本")
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The pack store prompt is added only when neither the int8 pack nor the fp32 pack is
        // installed.
        if (!anyInstalled) {
            item {
                PackStoreItem(onJumpToPackStore = onJumpToPackStore)
            }
        }

        item {
            CloneSetupItem(
                level = level,
                openDocumentLauncher = openDocumentLauncher,
                isRecording = isRecording,
                model = vm,
                context = context,
                micPermissionLauncher = micPermissionLauncher,
                recordedSeconds = recordedSeconds,
                cloneDraft = cloneDraft,
            )
        }
        
        // cloneDraft is a delegated property, so its rawClip cannot be smart-cast. Copying it to a
        // local val lets the item lambda receive a non-null clip.
        val rawClip = cloneDraft.rawClip
        if (rawClip != null) {
            item {
                RawClipItem(
                    rawClip = rawClip,
                    model = vm,
                    cloneDraft = cloneDraft
                )
            }
        }

        item {
            CloneSettingsItem(
                model = vm,
                isInt8Installed = isInt8Installed,
                isFp32Installed = isFp32Installed,
                anyInstalled = anyInstalled,
                isPreviewPlaying = isPreviewPlaying,
                onSavedJumpToVoices = onSavedJumpToVoices,
                cloneEnginePref = cloneEnginePref,
                cloneSteps = cloneSteps,
                cloneSpeed = cloneSpeed,
                clonePitch = clonePitch,
                cloneWarmth = cloneWarmth,
                cloneGuidanceScale = cloneGuidanceScale,
                sampleText = sampleText,
                cloneDraft = cloneDraft,
                voiceName = voiceName,
            )
        }
    }
}

// Bars whose relative position lies within [rangeStart, rangeEnd] are drawn in the primary color.
@Composable
internal fun WaveformPreviewCanvas(list: List<Float>, rangeStart: Float, rangeEnd: Float) {
    val activeColor = MaterialTheme.colorScheme.primary
    val outlineColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    Canvas(modifier = Modifier.fillMaxWidth().height(64.dp)) {
        if (list.isEmpty()) return@Canvas
        // Each bar fills 62% of its slot and leaves the rest as a gap. For example, 310px across
        // 10 bars gives a 31px slot and a 19.22px bar.
        val barWidth = (size.width / list.size) * 0.62f
        list.forEachIndexed { index, amp ->
            val fractionalPos = index.toFloat() / list.size
            val isActive = fractionalPos >= rangeStart && fractionalPos <= rangeEnd
            // The amplitude is scaled to 90% of the canvas height, with a 4px floor so that silent
            // bars stay visible. At a height of 100px, an amp of 0.5 gives 45px and an amp of 0
            // gives 4px.
            val barHeight = (amp * size.height * 0.9f).coerceAtLeast(4f)
            val startX = index * (size.width / list.size)
            
            // Subtracting the bar height from the canvas height and halving the result centres
            // each bar vertically about the canvas midline.
            drawRoundRect(
                color = if (isActive) activeColor else outlineColor,
                topLeft = Offset(startX, (size.height - barHeight) / 2f),
                size = Size(barWidth.coerceAtLeast(2f), barHeight),
                cornerRadius = CornerRadius(4f, 4f),
            )
        }
    }
}

// Shown while no ZipVoice clone pack is installed; the card is the voice library's pack store prompt.
@Composable
internal fun LazyItemScope.PackStoreItem(onJumpToPackStore: () -> Unit) {
    // The JumpToPackStoreItem is remembered with the callback as its key, so it is rebuilt only
    // when a different callback arrives. Its invoke is then called to emit the card.
    with(remember(onJumpToPackStore) { JumpToPackStoreItem(onJumpToPackStore) }) { invoke() }
}

// Step 2 card, present only while the draft holds a clip.
@Composable
internal fun LazyItemScope.RawClipItem(rawClip: DecodedAudioClip, model: MainViewModel, cloneDraft: CloneDraftState) {
    // Wrapping the draft in rememberUpdatedState gives the card content one stable State holder
    // whose value always tracks the latest draft passed in.
    val draftState = rememberUpdatedState(cloneDraft)
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        WorkshopAudioCloneCardContent(rawClip, model, draftState)
    }
}
