/*
 * Exercises the sandbox and settings tab with a real MainViewModel and no licence. Before each
 * test the view model is built, its toast events are gathered into messages, and the tab is
 * composed. show and click scroll the tab's list to a text before acting on it. Tests act through
 * the UI and then read back the view model's state flows, the intents and services Robolectric
 * recorded, or the clipboard.
 */
package com.weldetix.app.ui.screens

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import com.weldetix.app.VoiceReadApp
import com.weldetix.app.service.LegadoBridgeService
import com.weldetix.app.ui.MainViewModel
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sandbox and settings tab composed behind the licence gate with the real view model. */
@RunWith(RobolectricTestRunner::class)
class SandboxAndGuideScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = rule.activity.application as VoiceReadApp
    private lateinit var vm: MainViewModel
    private val messages = mutableListOf<String>()

    @Before fun compose() {
        vm = MainViewModel(app)
        // Unconfined runs the collector on the emitting thread at each emission, so messages fills
        // as soon as a toast is sent.
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.toastEvents.collect { messages += it } }
        rule.setContent { SandboxAndGuideScreen(vm) }
    }

    /** Scrolls the tab's list to the node with this text. */
    private fun show(text: String): SemanticsNodeInteraction {
        // Scrolls the scrollable list first so the target is composed at all, then brings the
        // first match fully into view.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        return rule.onAllNodesWithText(text, substring = true)[0].performScrollTo()
    }
    private fun click(text: String) = show(text).performClick()
    /** The card's two switches: symbol cleaning, then keep-alive. */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]

    @Test fun readingStaysLockedWithoutLicence() {
        click("开始章节阅读")
        click("白衣女子执剑立于阶前")
        rule.waitForIdle()
        // Both the start button and a tap on a paragraph must each produce the expired-licence
        // message.
        assertEquals(listOf("会员已到期，请先激活 VIP", "会员已到期，请先激活 VIP"), messages)
        // -1 means no paragraph is being read.
        assertEquals(-1, vm.readingParagraphIndex.value)
        rule.onNodeWithText("开始章节阅读").assertIsDisplayed()
    }

    @Test fun samplesLoadAndTxtImportDecodesGb18030() {
        click("WordCase 坏例")
        rule.onNodeWithText("第二章 雨夜旧宅").assertIsDisplayed()
        click("小说样例")
        rule.onNodeWithText("第一章 剑阁风雪夜").assertIsDisplayed()

        fun import(name: String, bytes: ByteArray) {
            val uri = Uri.parse("content://com.weldetix.test/$name")
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            click("导入 TXT")
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Forty numbered paragraphs, separated by blank lines so each becomes its own paragraph.
        val lines = (1..40).joinToString("\n\n") { "第${it}段 风雪夜归人" }
        import("gbk.txt", lines.toByteArray(Charset.forName("GB18030")))
        // Only the first 30 of the 40 paragraphs are expected to be kept.
        rule.waitUntil(5000) { vm.sandboxParagraphs.value.size == 30 }
        show("第30段 风雪夜归人").assertIsDisplayed()
        rule.onNodeWithText("第31段 风雪夜归人").assertDoesNotExist()

        import("empty.txt", ByteArray(0))
        // An empty file changes nothing the test can wait on, so it sleeps to let the import run,
        // then checks that the earlier text is still there.
        Thread.sleep(500)
        rule.waitForIdle()
        assertEquals("第1段 风雪夜归人", vm.sandboxParagraphs.value.first())
    }

    @Test fun settingsAreStoredWithinTheirBounds() {
        show("CPU 推理线程")
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // Values far beyond the sliders' ranges; the assertions expect them stored as 8 threads
        // and 350 ms.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(99f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(9999f) }
        click("4步 原生高保真")
        // The first switch turns symbol cleaning off.
        switch(0).performClick()
        rule.waitForIdle()
        assertEquals(8, vm.cpuThreads.value)
        assertEquals(350, vm.paragraphGapMs.value)
        assertEquals(4, vm.cloneSteps.value)
        assertEquals(false, vm.cleanSymbols.value)
        // With nothing synthesised, the page audio cache reads zero.
        show("整页音频缓存：0.0 MB").assertIsDisplayed()
    }

    @Test fun keepAliveSwitchStopsAndStartsTheBridgeService() {
        show("息屏听书后台常驻守护")
        // Clears services started during composition, so only the toggle's requests are seen.
        shadowOf(app).clearStartedServices()
        // Keep-alive starts on, so the first toggle sends the stop action and the second starts
        // the service with no action.
        switch(1).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(LegadoBridgeService::class.java.name, stop.component?.className)
        assertEquals(LegadoBridgeService.ACTION_STOP, stop.action)
        switch(1).performClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(LegadoBridgeService::class.java.name, start.component?.className)
        assertEquals(null, start.action)
        assertEquals(true, vm.keepAliveEnabled.value)
    }

    @Test fun batteryButtonRequestsIgnoringOptimisation() {
        show("锁屏整晚不断连提示").assertIsDisplayed()
        show("允许忽略电池优化")
        rule.onNodeWithText("允许忽略电池优化").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
        // The intent alone is not enough: the manifest must also request this permission.
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in requested!!)
    }

    @Test fun serverUrlDialogSavesThroughTheViewModel() {
        click("服务器地址设置")
        rule.onNode(hasSetTextAction()).performTextReplacement(" 127.0.0.1:9/ignored ")
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        assertEquals("http://127.0.0.1:9", vm.serverBaseUrl.value)
        // The new value must also show in the button label.
        show("服务器地址设置（当前：http://127.0.0.1:9）").assertIsDisplayed()
    }

    @Test fun legadoGuideCopiesTheImportAddress() {
        val address = "http://127.0.0.1:8774/legado/config/active.json"
        show(address).assertIsDisplayed()
        click("复制导入地址")
        // The first item of the copied clip must be exactly the address shown.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(address, clip.getItemAt(0).text.toString())
    }
}
