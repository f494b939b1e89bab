/*
 * Drives the clone workshop tab with a real MainViewModel and fakes the world around it. The
 * document picker answers at once with a content URI backed by a generated WAV, ShadowAudioRecord
 * feeds a synthetic tone, and ShadowAudioTrack listeners reveal whether audio played. Tests pick
 * or record a reference, move the trim sliders, fill text fields and press buttons. They then read
 * the outcome from cloneDraft, the database flows or the collected messages. Clicks return before
 * manager threads finish, so results are awaited by polling through awaitTrue.
 */
package com.weldetix.app.ui

import android.Manifest
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import com.weldetix.app.data.CloneEnginePreference
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.engine.AudioProcessor
import com.weldetix.app.engine.ShortPcmAudioTrackShadow
import com.weldetix.app.ui.screens.WorkshopScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.io.FileInputStream
import kotlin.math.sin
import kotlin.random.Random

/** The clone workshop tab, composed behind the licence gate with the app's own managers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2600dp", shadows = [ShortPcmAudioTrackShadow::class])
class WorkshopScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val vm by lazy { MainViewModel(rule.activity.application) }
    private val messages = mutableListOf<String>()
    private var packs = 0
    private var library = 0
    /**
     * A getter, so each read sees the draft the view model holds at that moment rather than the
     * one from when the test began.
     */
    private val draft get() = vm.cloneDraft.value
    /**
     * The content URI the picker returns; pickReference registers what reading it yields.
     */
    private val reference = Uri.parse("content://com.weldetix.test/reference.wav")

    // The document picker answers with the test's content URI.
    private val picker = object : ActivityResultRegistryOwner {
        // onLaunch ignores the contract and its input and answers with the reference URI at once.
        // Any launcher on the screen therefore gets that file back synchronously.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, reference)
            }
        }
    }

    private fun show() = rule.setContent {
        // Supplies the registry above to launchers created inside the screen, in place of the
        // activity's own registry.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
            CollectMessages(vm, messages)
            WorkshopScreen(vm, onJumpToPackStore = { packs++ }, onSavedJumpToVoices = { library++ })
        }
    }

    private fun waitFor(condition: () -> Boolean) = rule.awaitTrue({ "still waiting; messages $messages" }, condition)
    private fun waitForMessage(prefix: String) =
        rule.awaitTrue({ "「$prefix」 not in $messages" }) { messages.any { it.startsWith(prefix) } }
    /**
     * Waits until at least one node carries the text. Labels that count seconds appear only once
     * recording has run that long.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Every node that exposes SetProgress, in layout order. Index 0 moves the trim start and index
     * 1 the trim end; the last node is the guidance slider.
     */
    private val sliders get() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
    private fun slide(index: Int, value: Float) = sliders[index].performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    // 10 s at 24 kHz: 5 s of steady tone, then 5 s of tone bursts over a noise bed.
    private fun pickReference() {
        // Seeded, so the noise bed, and with it noise detection, is the same on every run.
        val random = Random(1)
        val samples = FloatArray(240_000) { i ->
            val tone = (0.3 * sin(i * 0.07)).toFloat()
            // Bursts repeat every 4,800 samples (200 ms): 3,120 samples on (130 ms), then 1,680
            // off. Noise of up to ±0.06 runs under the whole second half; the steady first half
            // has none.
            if (i < 120_000) tone else (if (i % 4_800 < 3_120) tone else 0f) + (random.nextFloat() - 0.5f) * 0.12f
        }
        val wav = File(rule.activity.cacheDir, "reference.wav")
        AudioProcessor.saveWavFile(wav, samples, 24_000)
        // A supplier opens a fresh stream for each read, so the screen can open the URI more than
        // once.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(reference) { FileInputStream(wav) }
        rule.onNodeWithText("选择音频 / 视频").performClick()
        // The click returns before the clip is decoded, so the draft is polled until it holds the
        // clip.
        waitFor { draft.rawClip != null }
    }

    private fun feedMicrophone(seconds: Float) {
        // Samples still to deliver; for example, 2.5 s at 24 kHz gives 60,000.
        var left = (seconds * 24_000).toInt()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Once the budget is spent, the source reports no data and sleeps briefly, so the
                // recorder's read loop does not spin.
                if (left <= 0) return 0.also { Thread.sleep(5) }
                val n = minOf(size, left)
                // A sine with amplitude 9,000 in the 16-bit range, so the recorder's level meter
                // reads above zero.
                for (i in 0 until n) data[offset + i] = (9_000 * sin((left - i) * 0.06)).toInt().toShort()
                left -= n
                return n
            }
        })
    }

    /**
     * A ZipVoice pack needs tokens plus encoder, decoder and vocoder files before the managers
     * treat it as installed.
     */
    private fun installZipVoice(packId: String) = vm.installTestPack(packId, "tokens.txt", "encoder.onnx", "decoder.onnx", "vocos_24khz.onnx")

    @Test
    fun pickedReferenceFileFillsTheDraft() {
        show()
        pickReference()
        rule.onNodeWithText("2. 截取最佳干声片段 (已选参考音频)").assertExists()
        assertEquals(64, draft.waveformBars.size)
        assertEquals(10f, draft.rawClip!!.durationSec, 0.01f)
        // The default trim window is expected to cover between 1 and 4.3 seconds of the 10-second
        // clip.
        assertTrue(draft.trimEndSec - draft.trimStartSec in 1f..4.3f)
        // Denoising starts on exactly when noise was detected in the default window.
        assertEquals(draft.detectedBgmOrNoise, draft.aiDenoiseVocal)
    }

    @Test
    fun trimKeepsOneSecondAndRechecksNoiseDenoiseTogglesAndTrimmedSamplePlays() {
        show()
        pickReference()
        // The end moves before the start, so the 5.5 s start is not held back by the old end. The
        // window 5.5–9.8 s lies in the noisy half.
        slide(1, 9.8f)
        slide(0, 5.5f)
        assertEquals(5.5f, draft.trimStartSec, 0.05f)
        assertTrue(draft.detectedBgmOrNoise)
        // Moving the start first and then the end puts the window at 0.2–4.5 s, inside the steady
        // tone, where no noise should be found.
        slide(0, 0.2f)
        slide(1, 4.5f)
        assertTrue(!draft.detectedBgmOrNoise)
        // A start only 0.1 s before the end must be pushed apart, keeping the window at least
        // about one second long.
        slide(0, 4.4f)
        assertTrue(draft.trimEndSec - draft.trimStartSec >= 0.99f)

        val denoise = draft.aiDenoiseVocal
        // The only toggleable node on this tab is the denoise switch.
        rule.onNode(isToggleable()).performClick()
        assertNotEquals(denoise, draft.aiDenoiseVocal)

        var played = 0
        // Counts bytes written to any AudioTrack; a positive total means the trimmed clip reached
        // playback.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.size }
        rule.onNodeWithText("试听裁剪片段").performClick()
        waitFor { played > 0 }
    }

    @Test
    fun microphoneRecordingGivesADraftAndTooShortOneIsRefused() {
        // The microphone permission is granted up front, so the record button starts recording
        // rather than asking for it.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show()
        feedMicrophone(2.5f)
        rule.onNodeWithText("现场录音").performClick()
        // The stop button's label shows elapsed seconds; reaching 2.5s means the whole fed signal
        // has been read.
        waitForText("停止录音 2.5s")
        assertTrue(vm.sampleRecorder.level.value > 0f)
        rule.onNodeWithText("停止录音 2.5s").performClick()
        waitFor { draft.rawClip != null }
        assertEquals("麦克风现场录音 (2.5秒)", draft.sourceLabel)

        // A one-second recording is expected to be refused with a message rather than becoming a
        // draft.
        feedMicrophone(1f)
        rule.onNodeWithText("现场录音").performClick()
        waitForText("停止录音 1.0s")
        rule.onNodeWithText("停止录音 1.0s").performClick()
        waitForMessage("录音时长太短")
    }

    @Test
    fun transcriptionNeedsTheParaformerPack() {
        show()
        pickReference()
        // Without the recognition pack installed, transcription ends in a message naming that
        // pack.
        rule.onNodeWithText("离线识别原文").performClick()
        waitForMessage("未安装「Paraformer 离线识别包」")

        vm.installTestPack("paraformer-zh-small", "tokens.txt", "model.int8.onnx")
        rule.onNodeWithText("离线识别原文").performClick()
        waitFor { draft.referenceText.isNotEmpty() }
        // installTestPack writes a tokens.txt of four characters, so any text recognised can only
        // use those, plus an optional final full stop.
        assertTrue(draft.referenceText, draft.referenceText.matches(Regex("[山雨风楼]+。?")))
    }

    @Test
    fun packPromptThenEngineStepsAndGuidanceAreStored() {
        show()
        rule.onNodeWithText("前往下载离线人声包").performClick()
        assertEquals(1, packs)

        // Both ZipVoice variants are installed before choosing the fp32 engine, and the download
        // prompt must then go away.
        installZipVoice("zipvoice-distill-int8")
        installZipVoice("zipvoice-distill-fp32")
        rule.onNodeWithText("前往下载离线人声包").assertDoesNotExist()
        rule.onNodeWithText(CloneEnginePreference.MASTER_FP32.label).performClick()
        rule.onNodeWithText("✨ 4步 原生高保真").performClick()
        // The guidance slider is the last SetProgress node on the tab.
        sliders.onLast().performSemanticsAction(SemanticsActions.SetProgress) { it(2.0f) }
        assertEquals(CloneEnginePreference.MASTER_FP32, vm.database.cloneEnginePrefFlow.value)
        assertEquals(4, vm.database.cloneStepsFlow.value)
        assertEquals(2.0f, vm.database.cloneGuidanceScaleFlow.value, 0.01f)
    }

    // The preview goes through auditionProfile, whose licence check holds without a licence; the
    // engine then synthesizes with the anchor the preview wrote.
    @Test
    fun clonePreviewNeedsClipTextAndPackThenMeetsTheLicenceCheck() {
        show()
        // Preview stays disabled until a clone pack is installed and a reference has been picked.
        rule.onNodeWithText("试听").assertIsNotEnabled()
        installZipVoice("zipvoice-distill-int8")
        pickReference()
        rule.onNodeWithText("试听").performClick()
        // With a clip and a pack but no reference text, the preview first asks for the spoken
        // text.
        waitForMessage("请填写或识别这几秒参考音频里说出的文字内容")

        rule.onNodeWithText("参考文本").performTextReplacement("山雨欲来风满楼")
        rule.onNodeWithText("试听").performClick()
        waitForMessage("会员已到期")
        // The preview writes its anchor into the cache directory before the licence refuses it;
        // exactly one such file must exist.
        val anchor = rule.activity.cacheDir.listFiles()!!.single { it.name.startsWith("preview_clone_anchor_") }

        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.size }
        // Passing the anchor and its text straight to ttsManager shows the engine can use what the
        // screen prepared.
        vm.ttsManager.playPreviewText(
            "他缓缓合上手中书卷。",
            VoiceProfile("temp", "克隆试听", "声音克隆", VoiceSourceType.CLONED, "zipvoice-distill-int8",
                refAudioPath = anchor.absolutePath, refText = "山雨欲来风满楼")
        )
        waitFor { played > 0 }
    }

    // The profile insert stops at the hidden column name (VoiceDatabase.kt:213); the anchor, the
    // active voice and the jump to the library come before and after it.
    @Test
    fun savingTheCloneRefusesABlankNameThenWritesTheAnchorAndJumps() {
        installZipVoice("zipvoice-distill-int8")
        show()
        pickReference()
        rule.onNodeWithText("参考文本").performTextReplacement("山雨欲来风满楼")
        // Saving with an empty name field is refused before anything is written.
        rule.onNodeWithText("保存").performClick()
        waitForMessage("请为这个克隆声音起一个名字")

        rule.onNodeWithText("全新克隆分身注册名").performTextReplacement("我的分身")
        rule.onNodeWithText("保存").performClick()
        // Waiting on the library jump makes sure the save has run far enough for the checks below.
        waitFor { library == 1 }
        val id = vm.database.activeVoiceIdFlow.value
        assertTrue(id.startsWith("clone_"))
        // Anchors are stored under cloned_anchors by voice id. More than 44 bytes, the size of a
        // plain PCM WAV header, means sample data was written.
        assertTrue(File(rule.activity.filesDir, "cloned_anchors/$id.wav").length() > 44)
        waitForMessage("已保存音色「我的分身」")
    }
}
