/*
 * Composes the pack store screen in a tall Compose test activity with the app's view model and
 * drives it by visible text. The tests cover mirror settings, download progress, cancel, fallback,
 * import from the document picker, delete and the installed filter. Each test starts a local
 * PackMirrorStub, throttled if needed, and stores its prefix as the custom mirror before
 * composing, so downloads are served locally. A class-wide ProxySelector sends every non-loopback
 * URI to a refused port and records it, which keeps traffic on the machine and lets the fallback
 * test count attempts on the direct host.
 */
package com.weldetix.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.weldetix.app.data.DownloadMirror
import com.weldetix.app.data.PackInstallState
import com.weldetix.app.data.VoiceDatabase
import com.weldetix.app.data.VoicePackCatalog
import com.weldetix.app.ui.screens.PackStoreScreen
import com.weldetix.stubs.PackMirrorStub
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The pack store tab composed behind the licence gate with the app's own view model and pack
 * manager; downloads go to the pack mirror stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class PackStoreScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Lazy, so the view model is built only after the rule has launched the activity whose
     * application it needs.
     */
    private val vm by lazy { MainViewModel(rule.activity.application) }
    private var mirror: PackMirrorStub? = null
    private val xiaoya = VoicePackCatalog.PACK_XIAOYA_MEDIUM

    /** Starts the stand-in, points the custom prefix at it and composes the screen. */
    private fun show(bytesPerSecond: Int = 0, prefix: String? = null) {
        // Tests that must watch progress or cancel partway through a download pass a low
        // bytesPerSecond.
        val stub = PackMirrorStub(bytesPerSecond = bytesPerSecond).apply { start() }
        mirror = stub
        // Clears the record under the same lock that the proxy selector writes with, so the counts
        // cover only the current test.
        synchronized(offline) { offline.clear() }
        vm.database.setMirror(DownloadMirror.CUSTOM)
        vm.database.setCustomMirrorPrefix(prefix ?: stub.prefix)
        rule.setContent { PackStoreScreen(vm) }
    }

    @After fun stopMirror() { mirror?.stop() }

    /**
     * index picks one of several nodes that share a label, such as the repeated download buttons,
     * in the order the semantics tree lists them.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Polls until at least one node contains the text as a substring, and fails once ms have
     * passed.
     */
    private fun waitFor(text: String, ms: Long = 20_000) = rule.waitUntil(ms) { count(text) > 0 }

    @Test
    fun mirrorChoiceIsStoredAndTheCustomPrefixServesTheNextDownloadUsableByTheEngine() {
        // A prefix that goes nowhere is shown first, so the text field can be found by that text
        // and then replaced.
        show(prefix = "https://unused.example/")
        click(DownloadMirror.GH_PROXY.label)
        assertEquals(DownloadMirror.GH_PROXY, VoiceDatabase(rule.activity.application).mirrorFlow.value)
        click(DownloadMirror.CUSTOM.label)
        // The slash is stripped on entry, yet the assertion below expects the full prefix back, so
        // saving has to restore it.
        rule.onNodeWithText("https://unused.example/").performTextReplacement(mirror!!.prefix.removeSuffix("/"))
        click("保存前缀")
        assertEquals(mirror!!.prefix, VoiceDatabase(rule.activity.application).customMirrorPrefixFlow.value)

        click("📥 下载")
        waitFor("✅ 已安装就绪")
        assertTrue(vm.packManager.isPackInstalled(xiaoya))
        val wav = runBlocking { vm.ttsManager.synthesizeToWavBytes("山雨欲来风满楼。") }
        // More bytes than the 44-byte header plus 2400 shows that the installed pack really
        // produces samples.
        assertTrue(wav.size > 44 + 2400)
    }

    @Test
    fun downloadShowsProgressExtractsAndInstallsBothZipVoiceArtifacts() {
        val seen = mutableListOf<PackInstallState>()
        // Unconfined runs the collector at once on the emitting thread, which makes a brief state
        // such as Extracting less likely to be missed.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { vm.packStates.collect { it[VoicePackCatalog.PACK_ZIPVOICE_CLONE]?.let(seen::add) } }
        show(bytesPerSecond = 2_000)
        // Index 1 is the second download button, which the assertions below tie to the ZipVoice
        // clone pack.
        click("📥 下载", 1)
        // Waiting for the MB) fragment of the progress text confirms that a Downloading state
        // reached the UI before the install finished.
        waitFor("MB)")
        waitFor("✅ 已安装就绪")
        watch.cancel()

        assertTrue(seen.toString(), seen.any { it is PackInstallState.Downloading && it.totalMb > 0.0 })
        assertTrue(seen.toString(), seen.any { it is PackInstallState.Extracting })
        assertTrue((seen.last() as PackInstallState.Installed).diskUsageMb > 0.0)
        val files = vm.packManager.getPackDir(VoicePackCatalog.PACK_ZIPVOICE_CLONE).list()!!.toSet()
        assertTrue(files.toString(), files.containsAll(listOf("encoder.int8.onnx", "decoder.int8.onnx", "vocos_24khz.onnx")))
    }

    @Test
    fun cancelReturnsToNotInstalled() {
        show(bytesPerSecond = 100)
        click("📥 下载")
        waitFor("MB)")
        click("⏹ 取消")
        // At 100 bytes per second the download is still running when cancel is clicked, so the
        // state has to return to NotInstalled.
        rule.waitUntil(10_000) { vm.packStates.value[xiaoya] == PackInstallState.NotInstalled }
        waitFor("📥 下载")
        // Four download buttons are expected once the cancelled card offers download again.
        assertEquals(4, count("📥 下载"))
    }

    @Test
    fun failingMirrorFallsBackOnceToTheDirectUrlThenShowsTheError() {
        // The custom prefix points at the refused loopback port, so the mirror attempt fails at
        // once and is not recorded as offline.
        show(prefix = "http://${dead.hostString}:${dead.port}/")
        click("📥 下载")
        waitFor("下载失败")
        rule.onNodeWithText("↻ 重试").assertExists()
        val direct = URI(VoicePackCatalog.findById(xiaoya)!!.artifacts[0].url).host
        // Exactly one recorded request to the direct host means the fallback was tried once and
        // then the error was shown.
        assertEquals(1, synchronized(offline) { offline.count { it.host == direct } })
    }

    @Test
    fun importFromTheDocumentPickerInstallsThePackOfThatCard() {
        show()
        val artifact = VoicePackCatalog.findById(xiaoya)!!.artifacts[0]
        // The real pack bytes come from the local mirror, at the prefix followed by the artifact's
        // full URL, so the picker can return them.
        val bytes = URL(mirror!!.prefix + artifact.url).readBytes()
        val uri = Uri.parse("content://com.weldetix.test/picked")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        click("📂 本地")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Delivers the result as the picker would, with the registered content URI as the data.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("✅ 已安装就绪")
        assertTrue(vm.packManager.isPackInstalled(xiaoya))
    }

    @Test
    fun deleteAsksFirstAndTheFilterAndTotalsFollowTheStates() {
        show()
        // Starts the fourth card's download and then the first card's, so that two packs end up
        // installed.
        click("📥 下载", 3)
        click("📥 下载")
        rule.waitUntil(20_000) { count("✅ 已安装就绪") == 2 }
        // The total is summed from the view model's states and put into the text with Double's own
        // formatting, so the screen has to show that exact figure.
        val sizes = vm.packStates.value.values.filterIsInstance<PackInstallState.Installed>().sumOf { it.diskUsageMb }
        rule.onNodeWithText("已安装声音包：2 个").assertExists()
        rule.onNodeWithText("总占用：$sizes MB").assertExists()
        click("□ 只看已安装（2）")
        assertEquals(0, count("📥 下载"))

        // The first click only opens a confirmation, and the pack has to stay installed until the
        // dialog's 删除 button is pressed.
        click("🗑 删除")
        rule.onNodeWithText("删除声音包").assertExists()
        assertTrue(vm.packManager.isPackInstalled(xiaoya))
        click("删除")
        rule.waitUntil(10_000) { count("已安装声音包：1 个") == 1 }
        // Deletion has to remove the pack's directory under packsRootDir, not just change its
        // state.
        assertFalse(File(vm.packManager.packsRootDir, xiaoya).exists())
        assertEquals(1, count("✅ 已安装就绪"))
        rule.onNodeWithText("✓ 只看已安装（1）").assertExists()
    }

    companion object {
        /** Non-loopback URIs the app tried; the guard sends them to a dead port, so no test leaves this machine. */
        val offline = mutableListOf<URI>()
        /**
         * Kept so that restoreNetwork can put back the JVM's default selector after the class has
         * run.
         */
        private val original: ProxySelector? = ProxySelector.getDefault()

        /** A loopback port held bound but not listening, so every connection to it is refused. */
        private val deadSocket = Socket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        val dead = deadSocket.localSocketAddress as InetSocketAddress

        @BeforeClass @JvmStatic fun noNetwork() {
            ProxySelector.setDefault(object : ProxySelector() {
                // Loopback connects directly so the local mirrors work. Every other URI is
                // recorded and routed through an HTTP proxy at the refused port, so the connection
                // fails on this machine.
                override fun select(uri: URI): List<Proxy> =
                    if (uri.host == "127.0.0.1") listOf(Proxy.NO_PROXY)
                    else synchronized(offline) { offline += uri; listOf(Proxy(Proxy.Type.HTTP, dead)) }
                override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
            })
        }

        @AfterClass @JvmStatic fun restoreNetwork() = ProxySelector.setDefault(original)
    }
}
