package com.weldetix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File

/** Lays out a pack as an install leaves it (model files, marker) so the managers find it. */
internal fun MainViewModel.installTestPack(packId: String, vararg files: String) {
    val dir = packManager.getPackDir(packId).apply { mkdirs() }
    files.forEach { File(dir, it).writeText(if (it == "tokens.txt") "山 0\n雨 1\n风 2\n楼 3\n" else "model") }
    File(dir, ".installed_ok").writeText("ok")
    packManager.refreshAllStates()
}

internal fun MainViewModel.installXiaoya() = installTestPack("piper-xiaoya-medium", "tokens.txt", "model.onnx")

/** Collects the view model's messages, as the shell's snackbar does. */
@Composable
internal fun CollectMessages(vm: MainViewModel, into: MutableList<String>) {
    LaunchedEffect(vm) { vm.toastEvents.collect { into += it } }
}

/**
 * Waits for work the managers finish on other threads: under Robolectric the main looper runs
 * their posted continuations only when idled, which waitUntil alone does not do.
 */
internal fun ComposeTestRule.awaitTrue(what: () -> String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError(what())
        Thread.sleep(20)
        waitForIdle()
    }
}
