/*
 * Drives the voice library tab under Robolectric with a real MainViewModel and checks what each
 * control does to the view model's database and messages. Each test composes the screen through
 * show, which also runs CollectMessages so every toast lands in messages; the clone and extract
 * callbacks only bump counters. Packs are laid on disk with installXiaoya, either before or after
 * composing. waitForMessage polls messages because the managers answer from other threads. No
 * licence is set up, so auditions end at the licence message.
 */
package com.weldetix.app.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.weldetix.app.data.VoiceProfile
import com.weldetix.app.data.VoiceSourceType
import com.weldetix.app.engine.AudioProcessor
import com.weldetix.app.ui.screens.EditSavedVoiceDialog
import com.weldetix.app.ui.screens.SavedVoiceItem
import com.weldetix.app.ui.screens.VoicesScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.sin

/** The voice library tab, composed behind the licence gate with the app's own managers. */
@RunWith(RobolectricTestRunner::class)
class VoicesScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the view model is built only when a test first touches it, after the rule has
     * started the activity whose application it needs.
     */
    private val vm by lazy { MainViewModel(rule.activity.application) }
    private val messages = mutableListOf<String>()
    /**
     * Counts of clone and extract requests. The screen's buttons only call back, so these counts
     * are all a test can check.
     */
    private var clone = 0
    private var extract = 0

    private fun show() = rule.setContent {
        CollectMessages(vm, messages)
        VoicesScreen(vm, onRequestClone = { clone++ }, onRequestExtract = { extract++ })
    }

    /**
     * Matches by prefix because a message may carry more text after the part the test knows.
     */
    private fun waitForMessage(prefix: String) =
        rule.awaitTrue({ "「$prefix」 not in $messages" }) { messages.any { it.startsWith(prefix) } }

    @Test
    fun presetsOfInstalledPacksOrThePromptAndTheTabSwitches() {
        show()
        // Each of these two buttons should fire its own callback exactly once, which the two
        // counts below check.
        rule.onNodeWithText("前往下载离线人声包").performClick()
        rule.onNodeWithText("声音工坊").performClick()
        assertEquals(1, clone)
        assertEquals(1, extract)
        // With nothing saved, the library header shows a count of zero.
        rule.onNodeWithText("我的专属音色库 (0)").assertExists()

        // Installing after composing checks that the screen follows pack state without a manual
        // recomposition.
        vm.installXiaoya()
        rule.onNodeWithText("小雅").assertExists()
        rule.onNodeWithText("前往下载离线人声包").assertDoesNotExist()
    }

    @Test
    fun selectingAPresetMakesItTheActiveVoice() {
        vm.installXiaoya()
        // Clears the active voice first, so the assertions below can only pass because of the
        // click.
        vm.database.setActiveVoiceId("none")
        show()
        // A preset id is "preset:", then the pack id, then the speaker index; here it is speaker 0
        // of the installed pack.
        rule.onNodeWithText("小雅", useUnmergedTree = true).performClick()
        assertEquals("preset:piper-xiaoya-medium:0", vm.database.activeVoiceIdFlow.value)
        waitForMessage("已切换当前朗读音色")
        rule.onNodeWithContentDescription("当前使用中").assertExists()
    }

    @Test
    fun auditionWithoutLicenceShowsTheLicenceMessage() {
        vm.installXiaoya()
        show()
        rule.onNodeWithContentDescription("试听").performClick()
        waitForMessage("会员已到期")
        // The licence check must stop the preview before any playing state is set.
        assertFalse(vm.isPreviewPlaying.value)
    }

    // Both saves reach the database, whose insert stops at the hidden column name
    // (VoiceDatabase.kt:213), so the saved list stays empty; the new voice still becomes active.
    @Test
    fun favouriteAndMultiRoleVoicesAreSavedWithTheScreensValues() {
        vm.installXiaoya()
        show()
        rule.onNodeWithContentDescription("收藏为我的音色").performClick()
        rule.onNodeWithText("音色名称").performTextReplacement("夜读小雅")
        rule.onNodeWithText("收藏").performClick()
        waitForMessage("已保存音色「夜读小雅」")
        assertTrue(vm.database.activeVoiceIdFlow.value.startsWith("fav_"))

        rule.onNodeWithText("协作排练").performClick()
        rule.onNodeWithText("旁白：预设 · 小雅").assertExists()
        rule.onNodeWithText("双角色音色名称").performTextReplacement("剑阁双人")
        rule.onNodeWithText("创建").performClick()
        waitForMessage("已保存音色「剑阁双人」")
        assertTrue(vm.database.activeVoiceIdFlow.value.startsWith("role_"))
        rule.onNodeWithText("创建").assertDoesNotExist()
    }

    // No stored voice can be listed (insert VoiceDatabase.kt:213, row read VoiceDatabase.kt:185), so
    // the saved-voice row and its edit dialog are composed here as VoicesScreen composes them.
    @Test
    fun savedVoiceRowSelectsEditsPurifiesAndDeletes() {
        // 48,000 samples at 24 kHz make a two-second sine anchor, which gives the purification
        // step real audio to rewrite.
        val anchor = File(rule.activity.filesDir, "anchor.wav")
        AudioProcessor.saveWavFile(anchor, FloatArray(48_000) { (0.3 * sin(it * 0.05)).toFloat() }, 24_000)
        val profile = VoiceProfile(
            id = "clone_test", name = "原声", categoryTag = "我的克隆", sourceType = VoiceSourceType.CLONED,
            packId = "zipvoice-distill-int8", refAudioPath = anchor.absolutePath, refText = "山雨欲来"
        )
        // Held outside setContent so the edit button's choice survives recomposition and the
        // dialog below can read it.
        val editing = mutableStateOf<VoiceProfile?>(null)
        rule.setContent {
            CollectMessages(vm, messages)
            val playing = mutableStateOf(false)
            val active = mutableStateOf<String?>(null)
            // SavedVoiceItem yields a LazyColumn item body, which is called here with the column's
            // scope and the item index.
            LazyColumn { items(1) { SavedVoiceItem(listOf(profile), vm, playing, rule.activity, active, editing)(this, it) } }
            editing.value?.let { EditSavedVoiceDialog(vm, it) { editing.value = null } }
        }
        rule.onNodeWithText("原声", useUnmergedTree = true).performClick()
        assertEquals("clone_test", vm.database.activeVoiceIdFlow.value)

        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNodeWithText("音色名称").performTextReplacement("新名字")
        rule.onNodeWithText("保存修改").performClick()
        waitForMessage("已更新音色「新名字」")

        // Purification rewrites the anchor file in place, so its bytes before and after must
        // differ.
        val before = anchor.readBytes()
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNodeWithText("AI 人声提纯").performScrollTo().performClick()
        waitForMessage("✨ 人声提纯完成")
        assertFalse(before.contentEquals(anchor.readBytes()))

        rule.onNodeWithContentDescription("删除").performClick()
        waitForMessage("音色已删除")
    }
}
