/*
 * Hosts the app's Compose UI and switches it on the VIP state. YanKeMainApp collects vipState from
 * MainViewModel. While VIP is inactive it shows a full-screen paywall gate. Otherwise it shows a
 * four-tab scaffold with a VIP badge that opens the member-center dialog. One effect keyed on the
 * VIP flag starts or stops the keep-alive guardian and playback. Another effect turns the model's
 * toast messages into snackbars, and MainActivity asks the VIP manager to refresh on every resume.
 */
package com.weldetix.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.weldetix.app.service.SystemIntegrationHelper
import com.weldetix.app.ui.MainViewModel
import com.weldetix.app.ui.screens.PackStoreScreen
import com.weldetix.app.ui.screens.SandboxAndGuideScreen
import com.weldetix.app.ui.screens.VipMemberCenterDialog
import com.weldetix.app.ui.screens.VipPaywallGateScreen
import com.weldetix.app.ui.screens.VoicesScreen
import com.weldetix.app.ui.screens.WorkshopScreen
import kotlinx.coroutines.flow.collectLatest

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content draws behind the system bars; the Scaffolds'
        // padding values keep the UI clear of those bars.
        enableEdgeToEdge()
        setContent {
            YankeTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    YanKeMainApp()
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground, not only at creation, so the VIP manager is asked
     * again after the user has been in other apps.
     */
    override fun onResume() {
        super.onResume()
        // Re-read the local VIP state; failures are ignored.
        runCatching { VoiceReadApp.instance.vipManager.refreshLocalState() }
    }
}

/** The app's MaterialTheme; the dark scheme follows the system setting. */
@Composable
fun YankeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}


/**
 * The default viewModel() is scoped to the activity, so the model outlives configuration changes.
 * selectedTab uses rememberSaveable and survives recreation, while the dialog flag uses plain
 * remember and resets to closed.
 */
@Composable
fun YanKeMainApp(model: MainViewModel = viewModel()) {
    val context = LocalContext.current
    // Every new emission recomposes this function, and the isVipActive flag decides both the
    // keep-alive effect and which scaffold is drawn.
    val vipState by model.vipState.collectAsState()
    
    // Navigation Tabs State
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    
    // Dialog state for VIP member center
    var showVipCenterDialog by remember { mutableStateOf(false) }
    
    // Snackbar host for notifications
    val snackbarHostState = remember { SnackbarHostState() }

    // Request POST_NOTIFICATIONS permission on startup (Android 13+)
    val notifPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { /* granted or denied */ }

    // Listen to toast/status events to flash snackbar alerts
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS exists only from API 33, so older devices skip the request. The
        // effect is keyed on Unit, so it runs again whenever the activity is recreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The flow is collected for as long as the composable lives. collectLatest cancels a
        // snackbar still on screen when the next message arrives, so the newest message wins.
        model.toastEvents.collectLatest { msg ->
            snackbarHostState.showSnackbar(msg)
        }
    }

    // Dynamic Lock/Unlock Service keep-alive guardian based on current VIP status
    LaunchedEffect(vipState.isVipActive) {
        // The effect reruns only when the flag changes, plus once on first composition. If VIP
        // expires (true to false), playback stops and the guardian is switched off, and an
        // inactive start also issues that stop.
        if (vipState.isVipActive) {
            // Unlock / Start Guardian, unless the user has switched it off (a recreated activity
            // runs this again)
            if (model.keepAliveEnabled.value) runCatching {
                // The keepAliveEnabled value is read once, when the effect runs, so a later change
                // to it does not trigger this branch again.
                SystemIntegrationHelper.toggleKeepAliveGuardian(context, true)
            }
        } else {
            // Stop all playback and the keep-alive guardian
            model.stopAllPlayback()
            runCatching {
                SystemIntegrationHelper.toggleKeepAliveGuardian(context, false)
            }
        }
    }

    // If VIP is expired or missing, show full-screen strictly-locked paywall Gate
    if (!vipState.isVipActive) {
        // The gate keeps its own snackbar host so toast events still appear while the paywall is
        // shown.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { paddingValues ->
            androidx.compose.foundation.layout.Box(Modifier.padding(paddingValues)) {
                VipPaywallGateScreen(model)
            }
        }
        // The early return skips the main scaffold and the dialog. showVipCenterDialog is
        // remembered above this point, so a dialog left open reappears once VIP turns active
        // again.
        return
    }

    // When VIP is ACTIVE, render main application Interface scaffolding
    val mainTabTitles = listOf(
        "言刻伴读 \u00b7 我的音色库",
        "言刻伴读 \u00b7 离线声音克隆",
        "离线人声包管理",
        "章节试听 & 听书设置"
    )

    // The title indexes mainTabTitles by selectedTab, so selectedTab must stay within 0..3. Adding
    // a tab needs a title, a NavigationBarItem and a when branch that share the same index.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        mainTabTitles[selectedTab],
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                },
                actions = {
                    // Small badge chip linked to opening VIP member dialog
                    FilledTonalButton(
                        onClick = { showVipCenterDialog = true },
                        modifier = Modifier.padding(end = 10.dp),
                        shape = RoundedCornerShape(50),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // The content description is null because the badge text beside the icon
                        // already names the button.
                        Icon(Icons.Default.WorkspacePremium, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text(
                            vipState.badgeLabel,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        bottomBar = {
            NavigationBar {
                // Each item is selected by comparing selectedTab with its own fixed index, and
                // clicking writes that index back. The order of the items must match mainTabTitles
                // and the when below.
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = { Icon(Icons.Default.LibraryMusic, null) },
                    label = { Text("音色库") }
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = { Icon(Icons.Default.Tune, null) },
                    label = { Text("克隆工坊") }
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = { Icon(Icons.Default.DownloadForOffline, null) },
                    label = { Text("离线包") }
                )
                NavigationBarItem(
                    selected = selectedTab == 3,
                    onClick = { selectedTab = 3 },
                    icon = { Icon(Icons.Default.MenuBook, null) },
                    label = { Text("听书沙盒") }
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        androidx.compose.foundation.layout.Box(Modifier.padding(innerPadding)) {
            // The when has no else branch, so an index outside 0..3 would leave the body empty.
            when (selectedTab) {
                // These callbacks switch tabs rather than navigate. Clone requests open tab 1
                // (workshop) and extract requests open tab 2 (offline packs).
                0 -> VoicesScreen(model, onRequestClone = { selectedTab = 1 }, onRequestExtract = { selectedTab = 2 })
                // After a save, the workshop returns to tab 0 so the user sees the voice library;
                // a request for more packs opens tab 2.
                1 -> WorkshopScreen(model, onJumpToPackStore = { selectedTab = 2 }, onSavedJumpToVoices = { selectedTab = 0 })
                2 -> PackStoreScreen(model)
                3 -> SandboxAndGuideScreen(model)
            }
        }
    }

    // Render VIP account center overlay dialog
    if (showVipCenterDialog) {
        // The dialog is composed after the scaffold so it draws on top. Its onClose clears the
        // flag, which removes the dialog on the next recomposition.
        VipMemberCenterDialog(
            model = model,
            onClose = { showVipCenterDialog = false }
        )
    }
}
