/*
 * Composes the licence gate and the member dialog with a real MainViewModel that talks to
 * LicenceServerStub. setUp starts that server and waits for the app's own start-up sync to finish.
 * Only then does it point the stored server URL at the server, so only the tests' requests reach
 * it; tearDown stops the server. Tests press the gate's controls, then read vipState,
 * serverBaseUrl, the pack manager and the composed text.
 */
package com.weldetix.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.weldetix.app.VoiceReadApp
import com.weldetix.app.ui.MainViewModel
import com.weldetix.stubs.LicenceServerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence gate and the member dialog, composed directly; the licence server is the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VipPaywallGateScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = rule.activity.application as VoiceReadApp
    /**
     * Started before and stopped after each test.
     */
    private val server = LicenceServerStub()
    private lateinit var vm: MainViewModel

    @Before fun setUp() {
        server.start()
        vm = MainViewModel(app)
        // The app's own start-up sync ends before the gate is used.
        rule.waitUntil(10_000) { vm.vipState.value.lastError.isNotBlank() }
        // The trailing path is expected to be dropped by URL normalisation, as the dialog test
        // checks, which leaves the server's base URL.
        app.database.setServerBaseUrl("${server.baseUrl}/ignored")
    }

    @After fun tearDown() = server.stop()

    private fun gate() = rule.setContent { VipPaywallGateScreen(vm) }
    /**
     * Matches by substring and scrolls first, since labels may carry extra text and the gate can
     * be taller than the window.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performScrollTo().performClick()
    /**
     * Polls the tree because server answers arrive on other threads.
     */
    private fun showsSoon(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // The device hash is built with a hidden format string (VipManager), so it is empty and the
    // stand-in refuses the request as lacking it.
    @Test fun syncShowsTheServersRefusal() {
        gate()
        click("联网同步会员状态")
        showsSoon("请求缺少设备标识 deviceHash")
        assertFalse(vm.vipState.value.isVipActive)
    }

    @Test fun redeemRefusesShortCodesLocallyAndTheServerRefusesTheRest() {
        gate()
        val before = vm.vipState.value
        // Seven characters is too short to be sent, so vipState must stay exactly as it was.
        rule.onNode(hasSetTextAction()).performTextReplacement("ABC1234")
        click("兑换激活码")
        rule.waitForIdle()
        // A locally refused code changes nothing to wait on, so a short sleep lets any stray
        // request show before the comparison.
        Thread.sleep(300)
        assertEquals(before, vm.vipState.value)
        // A longer code passes the local check and reaches the server, whose refusal is shown.
        rule.onNode(hasSetTextAction()).performTextReplacement("ABCD-1234")
        click("兑换激活码")
        showsSoon("请求缺少设备标识 deviceHash")
        assertFalse(vm.vipState.value.isVipActive)
    }

    @Test fun pasteFillsTheCodeFromTheClipboard() {
        // The clip has spaces around the code; the field is expected to hold it trimmed.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("code", " VIP-CODE-2024 "))
        gate()
        click("粘贴")
        rule.onNodeWithText("VIP-CODE-2024").assertIsDisplayed()
    }

    @Test fun serverUrlDialogStoresTheNormalisedUrl() {
        gate()
        click("服务器地址设置")
        // The URL field is found by the base URL set in setUp, which it shows before editing.
        rule.onNode(hasSetTextAction() and hasText(server.baseUrl)).performTextReplacement(" 127.0.0.1:9/ignored ")
        rule.onNodeWithText("保存").performClick()
        rule.waitForIdle()
        assertEquals("http://127.0.0.1:9", vm.serverBaseUrl.value)
    }

    @Test fun cleanupRowDeletesTheInstalledPacks() {
        // Lays out an installed pack by hand: a model file and the install marker, then a state
        // refresh so the manager sees it.
        val dir = app.packManager.getPackDir("piper-xiaoya-medium").apply { mkdirs() }
        File(dir, "model.onnx").writeText("onnx")
        File(dir, ".installed_ok").writeText("1")
        app.packManager.refreshAllStates()
        gate()
        click("删除本地已下载语音包")
        // Deletion runs off the main thread, so the test waits for the directory to disappear.
        rule.waitUntil(10_000) { !dir.exists() }
        assertFalse(app.packManager.isPackInstalled("piper-xiaoya-medium"))
    }

    @Test fun memberDialogShowsThePlanAndCloses() {
        var closed = false
        rule.setContent { VipMemberCenterDialog(vm) { closed = true } }
        // With no licence, the plan reads UNACTIVATED.
        rule.onNodeWithText("会员套餐：UNACTIVATED").assertIsDisplayed()
        rule.onNodeWithText("设备 ID：${app.vipManager.shortDeviceId}").assertIsDisplayed()
        rule.onNodeWithText("关闭").performClick()
        assertTrue(closed)
    }

    @Test fun eachTabOpensBehindTheGate() {
        // Changing this state switches which tab is composed without setting the content again.
        val tab = mutableIntStateOf(0)
        rule.setContent {
            when (tab.intValue) {
                0 -> VoicesScreen(vm, onRequestClone = {}, onRequestExtract = {})
                1 -> WorkshopScreen(vm, onJumpToPackStore = {}, onSavedJumpToVoices = {})
                2 -> PackStoreScreen(vm)
                else -> SandboxAndGuideScreen(vm)
            }
        }
        // One text that each tab shows, in tab order; finding each one proves every tab opens
        // behind the gate.
        listOf("欢迎使用言刻伴读", "选择音频 / 视频", "只看已安装", "章节试听调试台").forEachIndexed { i, text ->
            tab.intValue = i
            rule.onNodeWithText(text, substring = true).assertIsDisplayed()
        }
    }
}
