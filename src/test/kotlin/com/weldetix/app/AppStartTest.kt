package com.weldetix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does: VoiceReadApp, then MainActivity. Without a licence it shows only
 * the licence gate. It prints the texts on screen, writes a screenshot to -Dapp.screenshot
 * (default target/app-screen.png) and keeps the app, with its Legado bridge on 127.0.0.1:8774,
 * running for -Dapp.seconds seconds (default 0).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsToTheLicenceGate() {
        assertTrue(rule.activity.application is VoiceReadApp)
        rule.onNodeWithText("言刻伴读 · 会员激活中心").assertIsDisplayed()
        rule.onNodeWithText("兑换激活码").assertIsDisplayed()
        // The tabs stay behind the gate.
        rule.onNodeWithText("音色库").assertDoesNotExist()

        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("screen: $it") }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val png = File(System.getProperty("app.screenshot", "target/app-screen.png"))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${view.width}x${view.height} -> ${png.absolutePath}")

        val until = System.currentTimeMillis() + System.getProperty("app.seconds", "0").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
