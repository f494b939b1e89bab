/*
 * Builds the Compose section where a user previews a cloned voice, tunes it and saves it under a
 * name. CloneParametersColumn receives all its state from the caller, and WorkshopItemCardContent
 * builds it and calls Render. Speed, pitch, warmth, the preview text and the name are caller-owned
 * mutable states that the controls write directly. The engine preference, step count and CFG scale
 * are read-only states changed through the model. The preview and save buttons read the current
 * slider and text values at click time and pass them to the model.
 */
package com.weldetix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.ui.CloneDraftState
import com.weldetix.app.ui.MainViewModel

/**
 * Holds no state of its own. Every value comes in through the constructor, so a new instance built
 * on each recomposition loses nothing.
 */
class CloneParametersColumn(
    private val model: MainViewModel,
    private val int8CloneInstalled: Boolean,
    private val fp32CloneInstalled: Boolean,
    private val zipVoiceInstalled: Boolean,
    private val isPlaying: State<Boolean>,
    private val onSavedJumpToVoices: () -> Unit,
    private val enginePref: State<CloneEnginePreference>,
    private val cloneSteps: State<Int>,
    private val cloneSpeed: MutableFloatState,
    private val clonePitch: MutableFloatState,
    private val cloneWarmth: MutableFloatState,
    private val cloneCfgScale: State<Float>,
    private val testNovelText: MutableState<String>,
    private val draft: State<CloneDraftState>,
    private val voiceName: MutableState<String>
) {
    /**
     * The opt-in is required because FlowRow, used for the engine and step pickers, is an
     * experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Render() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "3. 试听克隆效果并命名保存",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // This runs on every recomposition. Only the two exact pack ids get a specific label,
            // and any other result, including none installed, falls to the generic "to be
            // installed" text.
            val resolvedPack = model.ttsManager.resolveBestInstalledClonePack()
            val engineLabel = when (resolvedPack) {
                "zipvoice-distill-fp32" -> "当前生效引擎：👑 ZipVoice 507MB 原画无损大师包（FP32 全精度高保真模式）"
                "zipvoice-distill-int8" -> "当前生效引擎：⚡ ZipVoice 155MB 轻量高速包（全机型极速流畅模式）"
                else -> "当前引擎：待安装 ZipVoice 离线声音克隆包"
            }
            Text(
                text = engineLabel,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )

            // The engine choice appears only when both packs are installed. With one or none there
            // is nothing to prefer.
            if (int8CloneInstalled && fp32CloneInstalled) {
                Text(
                    text = "已同时安装两款克隆包，可指定优先引擎：",
                    style = MaterialTheme.typography.bodySmall
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    EnginePicker(model, enginePref)
                }
            }

            // This reads cloneSteps.value, so the label recomposes whenever StepsPicker's state
            // changes the step count.
            Text(
                text = "克隆推理步数档位：当前 ${cloneSteps.value} 步（日常听书推荐 3~4 步兼顾流畅度与高还原）",
                style = MaterialTheme.typography.bodySmall
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                StepsPicker(model, cloneSteps)
            }

            // Uses two decimals, so a speed of 1.0 shows as "1.00x".
            Text(
                text = "默认朗读语速：${"%.2f".format(cloneSpeed.floatValue)}x",
                style = MaterialTheme.typography.bodySmall
            )
            // Speed is limited to 0.65 to 1.65 here, and values outside that range cannot be set
            // from this slider.
            Slider(
                value = cloneSpeed.floatValue,
                onValueChange = { cloneSpeed.floatValue = it },
                valueRange = 0.65f..1.65f
            )

            // The "+" flag always shows the sign, so 1.5 shows as "+1.5" and -2 shows as "-2.0".
            Text(
                text = "音高微调：${"%+.1f".format(clonePitch.floatValue)} 半音",
                style = MaterialTheme.typography.bodySmall
            )
            Slider(
                value = clonePitch.floatValue,
                onValueChange = { clonePitch.floatValue = it },
                valueRange = -3.0f..3.0f
            )

            // ±0.12 is a dead zone. For example, 0.10 gets the "follow original" label, 0.20 gets
            // the warm label and -0.30 gets the bright label.
            val warmthLabel = when {
                cloneWarmth.floatValue > 0.12f -> "偏醇厚胸腔共鸣"
                cloneWarmth.floatValue < -0.12f -> "偏清亮通透"
                else -> "自动追随原声频谱"
            }
            Text(
                text = "音色冷暖微调：$warmthLabel (${"%+.2f".format(cloneWarmth.floatValue)})",
                style = MaterialTheme.typography.bodySmall
            )
            Slider(
                value = cloneWarmth.floatValue,
                onValueChange = { cloneWarmth.floatValue = it },
                valueRange = -0.6f..0.6f
            )

            Text(
                text = "声纹自然度与稳定度 (CFG)：${"%.2f".format(cloneCfgScale.value)}（默认 1.35 纯净自然不变调）",
                style = MaterialTheme.typography.bodySmall
            )
            // There is no local state. The drag writes through setCloneGuidanceScale, and the
            // thumb moves only when cloneCfgScale later reflects that value.
            Slider(
                value = cloneCfgScale.value,
                onValueChange = { model.database.setCloneGuidanceScale(it) },
                valueRange = 1.0f..3.2f
            )

            // 试听段落输入框
            OutlinedTextField(
                value = testNovelText.value,
                onValueChange = { testNovelText.value = it },
                modifier = Modifier
                    .fillMaxWidth(),
                label = { Text("试听段落测试内容") },
                minLines = 2
            )

            // 试听按钮：播放中点击则停止
            val isTestButtonEnabled = zipVoiceInstalled && draft.value.rawClip != null
            // This is enabled under the same condition as Save: the clone engine is installed and
            // the draft holds a raw clip. Clicking stops playback if audio is playing and starts a
            // preview otherwise.
            FilledTonalButton(
                onClick = {
                    if (isPlaying.value) {
                        // This is the stop branch, taken when isPlaying reads true at the moment
                        // of the click.
                        model.stopAllPlayback()
                    } else {
                        // Only the text and the three local slider values are passed. Steps, CFG
                        // and engine preference are not arguments here.
                        model.previewClonedVoice(
                            testNovelText.value,
                            cloneSpeed.floatValue,
                            clonePitch.floatValue,
                            cloneWarmth.floatValue
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(),
                enabled = isTestButtonEnabled
            ) {
                // The label stays "试听" in both the play and stop states, even though the click
                // behaviour changes with isPlaying.
                Text("试听")
            }

            // 命名输入框
            OutlinedTextField(
                value = voiceName.value,
                onValueChange = { voiceName.value = it },
                modifier = Modifier
                    .fillMaxWidth(),
                label = { Text("全新克隆分身注册名") },
                singleLine = true
            )

            // 保存入库
            val isSaveButtonEnabled = zipVoiceInstalled && draft.value.rawClip != null
            // The name is passed exactly as typed, with no trimming or blank check in this code.
            Button(
                onClick = {
                    model.confirmAndSaveClonedVoice(
                        voiceName.value,
                        cloneSpeed.floatValue,
                        clonePitch.floatValue,
                        cloneWarmth.floatValue
                    ) {
                        // Navigation happens only if confirmAndSaveClonedVoice invokes this
                        // trailing lambda.
                        onSavedJumpToVoices()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth(),
                enabled = isSaveButtonEnabled
            ) {
                // Save has no playing-state branch, so it stays clickable during a preview
                // whenever its enable condition holds.
                Text("保存")
            }
        }
    }
}

// Body of the workshop's settings card, in CloneParametersColumn's parameter order.
@Composable
internal fun ColumnScope.WorkshopItemCardContent(
    model: MainViewModel,
    int8CloneInstalled: Boolean,
    fp32CloneInstalled: Boolean,
    zipVoiceInstalled: Boolean,
    isPlaying: State<Boolean>,
    onSavedJumpToVoices: () -> Unit,
    enginePref: State<CloneEnginePreference>,
    cloneSteps: State<Int>,
    cloneSpeed: MutableFloatState,
    clonePitch: MutableFloatState,
    cloneWarmth: MutableFloatState,
    cloneCfgScale: State<Float>,
    testNovelText: MutableState<String>,
    draft: State<CloneDraftState>,
    voiceName: MutableState<String>
) {
    // with() makes the new instance the dispatch receiver, while the enclosing ColumnScope serves
    // as the extension receiver that Render requires.
    with(
        CloneParametersColumn(
            model, int8CloneInstalled, fp32CloneInstalled, zipVoiceInstalled, isPlaying, onSavedJumpToVoices, enginePref,
            cloneSteps, cloneSpeed, clonePitch, cloneWarmth, cloneCfgScale, testNovelText, draft, voiceName
        )
    ) { Render() }
}
