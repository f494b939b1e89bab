/*
 * Builds two cards of a voice-clone workshop list: a step-one card that takes a voice sample and a
 * step-three card that holds the clone settings. CloneSetupItem wraps its plain arguments in
 * rememberUpdatedState and builds a WorkshopItemContent on every recomposition. Content then draws
 * buttons that either open a media picker or start and stop mic recording through the view model,
 * plus a live level bar and a processing spinner. CloneSettingsItem builds a
 * WorkshopSettingsItemContent the same way and invokes it, which forwards every value into
 * WorkshopItemCardContent inside an elevated card.
 */
package com.weldetix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.ui.CloneDraftState
import com.weldetix.app.ui.MainViewModel

/**
 * Holds its inputs as State objects rather than plain values, so Content reads the latest
 * recording level, timer and draft when it recomposes.
 */
private class WorkshopItemContent(
    private val recLevelDelegate: State<Float>,
    private val mediaPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isRecordingDelegate: State<Boolean>,
    private val vm: MainViewModel,
    private val context: Context,
    private val micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val recSecondsDelegate: State<Float>,
    private val draftDelegate: State<CloneDraftState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading through the delegates inside the composable ties this scope to those States, so
        // a change in any of them redraws the card.
        val recLevel by recLevelDelegate
        val isRecording by isRecordingDelegate
        val recSeconds by recSecondsDelegate
        val draft by draftDelegate
        // Card shape, padding and gaps are local constants shared only by this card's layout.
        val cloneCardShape = RoundedCornerShape(16.dp)
        val cloneCardPadding = 16.dp
        val sectionGap = 10.dp
        val btnRowGap = 10.dp
        ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = cloneCardShape) {
            Column(
                modifier = Modifier.padding(cloneCardPadding),
                verticalArrangement = Arrangement.spacedBy(sectionGap)
            ) {
                Text(
                    "1. 上传一段声音或现场录制 (推荐 4~10 秒)",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "支持直接选择手机里的 MP3 / WAV / M4A 语音，或选择一段 MP4 短视频自动剥离人声（建议无背景音乐的清晰人声）。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(btnRowGap)
                ) {
                    // The picker offers both audio and video types, and the chosen Uri goes to
                    // whatever callback registered this launcher, not to this card.
                    Button(
                        onClick = { mediaPickerLauncher.launch(arrayOf("audio/*", "video/*")) },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("选择音频 / 视频")
                    }
                    // Toggles mic recording; asks for the microphone permission first if it is missing.
                    FilledTonalButton(
                        onClick = {
                            if (isRecording) {
                                // While recording, the same button stops the recording, so one tap
                                // cannot start a second recording.
                                vm.finishMicRecordingForCloning()
                            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                vm.startMicRecordingForCloning()
                            } else {
                                // This only requests the permission; starting the recording after
                                // a grant is left to the launcher's own result callback.
                                micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        // The label shows elapsed time to one decimal place, so 4.56 seconds reads
                        // as "4.6s".
                        Text(if (isRecording) "停止录音 ${"%.1f".format(recSeconds)}s" else "现场录音")
                    }
                }
                // The level bar exists only while recording, and it fills in proportion to
                // recLevel.
                if (isRecording) {
                    LinearProgressIndicator(
                        progress = { recLevel },
                        modifier = Modifier.fillMaxWidth().height(8.dp)
                    )
                }
                // This check is separate from isRecording, so the spinner and the level bar can
                // appear together.
                if (draft.isProcessingAudio) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("正在提取并标准化 24kHz 高清人声...")
                    }
                }
            }
        }
    }
}

// Step 1 card. The screen hands plain values; the part reads them through States.
@Composable
internal fun LazyItemScope.CloneSetupItem(
    level: Float,
    openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    isRecording: Boolean,
    model: MainViewModel,
    context: Context,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordedSeconds: Float,
    cloneDraft: CloneDraftState,
) {
    // A fresh instance is made on every recomposition, but each rememberUpdatedState returns the
    // same State object, which is refreshed to the newest argument.
    val content = WorkshopItemContent(
        rememberUpdatedState(level),
        openDocumentLauncher,
        rememberUpdatedState(isRecording),
        model,
        context,
        micPermissionLauncher,
        rememberUpdatedState(recordedSeconds),
        rememberUpdatedState(cloneDraft),
    )
    // Content is a member extension, so it needs this instance as dispatch receiver and the
    // enclosing LazyItemScope as extension receiver; with supplies the first.
    with(content) { Content() }
}

// Step 3 card; the parameter names are the screen's, in WorkshopSettingsItemContent's order.
@Composable
internal fun LazyItemScope.CloneSettingsItem(
    model: MainViewModel,
    isInt8Installed: Boolean,
    isFp32Installed: Boolean,
    anyInstalled: Boolean,
    isPreviewPlaying: Boolean,
    onSavedJumpToVoices: () -> Unit,
    cloneEnginePref: CloneEnginePreference,
    cloneSteps: Int,
    cloneSpeed: MutableFloatState,
    clonePitch: MutableFloatState,
    cloneWarmth: MutableFloatState,
    cloneGuidanceScale: Float,
    sampleText: MutableState<String>,
    cloneDraft: CloneDraftState,
    voiceName: MutableState<String>,
) {
    // Read-only values are wrapped in rememberUpdatedState, while the MutableFloatState and
    // MutableState arguments pass through unchanged so edits made in the card write straight back
    // to the screen's state. The trailing call passes this LazyItemScope to invoke.
    WorkshopSettingsItemContent(
        model,
        isInt8Installed,
        isFp32Installed,
        anyInstalled,
        rememberUpdatedState(isPreviewPlaying),
        onSavedJumpToVoices,
        rememberUpdatedState(cloneEnginePref),
        rememberUpdatedState(cloneSteps),
        cloneSpeed,
        clonePitch,
        cloneWarmth,
        rememberUpdatedState(cloneGuidanceScale),
        sampleText,
        rememberUpdatedState(cloneDraft),
        voiceName,
    )(this)
}

/** Full-width workshop list item that wraps the voice-clone controls in an elevated card. */
internal class WorkshopSettingsItemContent(
	private val viewModel: MainViewModel,
	private val int8CloneInstalled: Boolean,
	private val fp32CloneInstalled: Boolean,
	private val zipVoiceInstalled: Boolean,
	private val isPlayingState: State<Boolean>,
	private val onSavedJumpToVoices: () -> Unit,
	private val enginePrefState: State<CloneEnginePreference>,
	private val cloneStepsState: State<Int>,
	private val cloneSpeedState: MutableFloatState,
	private val clonePitchState: MutableFloatState,
	private val cloneWarmthState: MutableFloatState,
	private val cloneCfgScaleState: State<Float>,
	private val cloneTestNovelTextState: MutableState<String>,
	private val draftState: State<CloneDraftState>,
	private val cloneVoiceNameState: MutableState<String>,
) {
	/**
	 * The invoke operator lets a caller run the instance like a composable function call.
	 */
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
			// Every constructor value is forwarded in declaration order, so any change to
			// WorkshopItemCardContent's parameter order must be matched here.
			WorkshopItemCardContent(viewModel, int8CloneInstalled, fp32CloneInstalled, zipVoiceInstalled, isPlayingState, onSavedJumpToVoices, enginePrefState, cloneStepsState, cloneSpeedState, clonePitchState, cloneWarmthState, cloneCfgScaleState, cloneTestNovelTextState, draftState, cloneVoiceNameState)
		}
	}
}
