package com.weldetix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window is set up for edge-to-edge drawing before the
        // first composed frame.
        enableEdgeToEdge()
        setContent {
            YankeTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    YanKeMainApp()
                }
            }
        }
    }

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
