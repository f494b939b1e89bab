/*
 * Wraps the view model's deletion of every downloaded voice pack as a suspending call, so it must
 * run inside a coroutine.
 */
package com.weldetix.app.ui.screens

import com.weldetix.app.ui.MainViewModel

internal class VipPaywallDeleteDownloadsAction(
    private val vm: MainViewModel,
) {

    suspend operator fun invoke() {
        vm.deleteAllDownloadedVoicePacks()
    }
}
