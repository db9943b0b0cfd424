/*
 * Shows a transparent calibration overlay that reuses the key-settings editor, with its screen
 * model and theme manager taken from Koin. On entering composition it starts onboarding, passes
 * the caller's screen size to the model, and reports the model's testing flag back through a
 * callback. A card in the top-right corner toggles a local debug flag and closes the overlay.
 * While the flag is set, a second card shows the model's size and selected key plus text the
 * editor sends through its debug callback.
 */
package com.tortenex.client.windows

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tortenex.client.feature.keysettings.ui.KeySettingsContent
import com.tortenex.client.feature.keysettings.ui.KeySettingsScreenModel
import com.tortenex.client.ui.theme.ThemeManager

import org.koin.compose.koinInject

@Composable
fun CalibrationOverlayWindowContent(
    screenWidthPx: Int,
    screenHeightPx: Int,
    onClose: () -> Unit,
    onTestingChanged: (Boolean) -> Unit,
) {
    val themeManager = koinInject<ThemeManager>()
    // Collected as state, so the primary colour passed to the editor updates when the theme
    // changes.
    val currentTheme by themeManager.currentTheme.collectAsState()
    val primaryColor = currentTheme.toConfig().primaryColor

    val screenModel = koinInject<KeySettingsScreenModel>()
    val uiState by screenModel.state.collectAsState()
    // Both values are local to this composition, so they reset to off and empty each time the
    // overlay enters composition again.
    val debugEnabled = remember { mutableStateOf(false) }
    val debugText = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        screenModel.startOnboarding()
    }
    // Fires with the initial value on first composition, then only when isTesting flips, not on
    // other state updates.
    LaunchedEffect(uiState.isTesting) {
        onTestingChanged(uiState.isTesting)
    }
    // Re-sends the size whenever either dimension changes, e.g. 1080x2400 becoming 2400x1080.
    LaunchedEffect(screenWidthPx, screenHeightPx) {
        screenModel.setScreenDimensions(screenWidthPx, screenHeightPx)
    }

    Box(
        modifier = Modifier.background(Color.Transparent),
    ) {
        // Drawn first, so the cards below sit on top of it. While debug is off the editor gets a
        // null callback, and any text already stored stays in debugText but is hidden.
        KeySettingsContent(
            state = uiState,
            primaryColor = primaryColor,
            screenModel = screenModel,
            onClose = onClose,
            showHeader = false,
            opaqueBackground = false,
            onDebugText = if (debugEnabled.value) { text -> debugText.value = text } else null,
        )

        Card(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.9f),
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = { debugEnabled.value = !debugEnabled.value },
                ) {
                    // The label follows the flag, so it changes on every tap.
                    Text(if (debugEnabled.value) "Debug关" else "Debug开")
                }
                TextButton(onClick = onClose) { Text("✕") }
            }
        }

        if (debugEnabled.value) {
            Card(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.9f),
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            ) {
                // With no key selected this gives "w=1080 h=2400 sel=-" on the first line and the
                // editor's debug text below it.
                val txt = buildString {
                    append("w=").append(uiState.screenWidth)
                    append(" h=").append(uiState.screenHeight)
                    append(" sel=").append(uiState.selectedKeyId ?: "-")
                    append("\n")
                    append(debugText.value)
                }
                Text(
                    text = txt,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
