/*
 * Wraps the plain settings values as State with rememberUpdatedState. It passes them, with the
 * model, context, tip and dialog flag, to SandboxGuideCard, then draws that card's content in this
 * LazyItemScope.
 */
package com.weldetix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import com.weldetix.app.ui.MainViewModel

// List item of the settings card; the values are handed on as State so the card reads them itself.
@Composable
internal fun LazyItemScope.SandboxSettingsItem(
    model: MainViewModel,
    context: Context,
    batteryKeepAliveTip: String,
    cpuThreads: Int,
    cloneSteps: Int,
    gapMs: Int,
    pageCacheSizeMb: Double,
    cleanSymbols: Boolean,
    keepAliveEnabled: Boolean,
    serverBaseUrl: String,
    showServerUrlDialog: MutableState<Boolean>,
) {
    // The arguments are positional, so their order must match SandboxGuideCard's parameters.
    // content() returns a lambda that is called with this item scope.
    SandboxGuideCard(
        model,
        context,
        batteryKeepAliveTip,
        rememberUpdatedState(cpuThreads),
        rememberUpdatedState(cloneSteps),
        rememberUpdatedState(gapMs),
        rememberUpdatedState(pageCacheSizeMb),
        rememberUpdatedState(cleanSymbols),
        rememberUpdatedState(keepAliveEnabled),
        rememberUpdatedState(serverBaseUrl),
        showServerUrlDialog
    ).content()(this)
}
