/*
 * Renders the editing controls of a voice-clone draft card from a single CloneDraftState snapshot.
 * The controls are the trim bounds, the denoise toggle, the waveform highlight, the range slider,
 * the preview and recognition buttons, and the reference text. The composable keeps no state of
 * its own. Every edit is forwarded to a MainViewModel method, and the screen changes only after
 * the view model publishes a new draft. Reading draftState.value during composition is what
 * triggers recomposition when that draft changes.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.engine.DecodedAudioClip
import com.weldetix.app.ui.CloneDraftState
import com.weldetix.app.ui.MainViewModel

/**
 * The ColumnScope receiver means this can only be called inside a Column. The Row children get
 * their weight modifiers from their own Row scopes.
 */
@Composable
fun ColumnScope.WorkshopAudioCloneCardContent(
    clip: DecodedAudioClip,
    model: MainViewModel,
    draftState: State<CloneDraftState>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "2. 截取最佳干声片段 (" + draftState.value.sourceLabel + ")",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The duration is derived from the draft's bounds, not from the clip. For example, a start
        // of 1.23 and an end of 4.68 give 3.45. Each value is rounded to one decimal by "%.1f",
        // which uses the default locale's decimal separator.
        val preciseDuration = draftState.value.trimEndSec - draftState.value.trimStartSec
        val startStr = "%.1f".format(draftState.value.trimStartSec)
        val endStr = "%.1f".format(draftState.value.trimEndSec)
        val durationStr = "%.1f".format(preciseDuration)
        Text(
            "已智能定位完整句边界：${startStr}s ~ ${endStr}s（共 ${durationStr} 秒，黄金时长 2.4~4.2 秒，完整句声纹最稳）",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "✨ AI 神经网络人声提纯",
                    fontWeight = FontWeight.Medium,
                )
                // The first branch applies only when denoise is on and noise was detected. Denoise
                // on without detected noise shows the manual-enable hint. When denoise is off,
                // detectedBgmOrNoise is ignored and the clean-source hint is shown.
                val label =
                    if (draftState.value.aiDenoiseVocal && draftState.value.detectedBgmOrNoise) {
                        "检测到背景音/底噪：已自动开启剥离 BGM 并补偿 24kHz 高频人声细节"
                    } else if (draftState.value.aiDenoiseVocal) {
                        "已手动开启降噪（若原声本身干净无 BGM，关闭此项可保留更饱满的原声胸腔泛音）"
                    } else {
                        "已智能检测为干净原声：默认关闭降噪，100% 无损保留原声共鸣与高频泛音（含BGM时再开启）"
                    }
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch is controlled, so it does not flip until toggleCloneAiDenoise updates the
            // draft.
            Switch(
                checked = draftState.value.aiDenoiseVocal,
                onCheckedChange = { model.toggleCloneAiDenoise(it) },
            )
        }
        // Trim bounds as fractions of the clip length for the waveform highlight
        WaveformPreviewCanvas(
            draftState.value.waveformBars,
            (draftState.value.trimStartSec / clip.durationSec.coerceAtLeast(0.1f)).coerceIn(0.0f, 1.0f),
            (draftState.value.trimEndSec / clip.durationSec.coerceAtLeast(0.1f)).coerceIn(0.0f, 1.0f),
        )
        // The slider appears only for clips longer than 1.5 seconds. Shorter clips keep whatever
        // trim bounds the draft already holds. Each drag step sends both ends to
        // updateCloneTrimRange, and the range runs from 0 to the full clip length.
        if (clip.durationSec > 1.5f) {
            RangeSlider(
                value = draftState.value.trimStartSec..draftState.value.trimEndSec,
                onValueChange = { range ->
                    model.updateCloneTrimRange(range.start, range.endInclusive)
                },
                valueRange = 0.0f..clip.durationSec,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { model.previewTrimmedRawSample() },
                modifier = Modifier.weight(1f),
            ) {
                Text("试听裁剪片段")
            }
            // The recognition button is disabled while isTranscribing is true, so repeated taps
            // cannot start overlapping runs. It is re-enabled once the draft clears that flag.
            OutlinedButton(
                onClick = { model.runOfflineAsrOnTrimmedDraft() },
                modifier = Modifier.weight(1f),
                enabled = !draftState.value.isTranscribing,
            ) {
                WorkshopAudioCloneButtonLabel(draftState)
            }
        }
        // The field is controlled: each keystroke goes to updateCloneReferenceText, and the shown
        // text changes only if the model stores it in the draft.
        OutlinedTextField(
            value = draftState.value.referenceText,
            onValueChange = { model.updateCloneReferenceText(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("参考文本") },
            placeholder = { Text("请如实填写片段中说的原话") },
            minLines = 2,
        )
        Text(
            "💡 音质小贴士：若原声开头或结尾带有『那个/嗯』等语气词，请拖动滑块裁掉或在文本框里如实写出；系统会自动附加静音隔离保护。",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Reads the same state as the button's enabled flag, so the label and the disabled state switch
 * together on one draft update.
 */
@Composable
private fun WorkshopAudioCloneButtonLabel(draftState: State<CloneDraftState>) {
    Text(if (draftState.value.isTranscribing) "识别中…" else "离线识别原文")
}
