/*
 * Defines the app's only theme and builds a Material colour scheme from its primary colour.
 * ThemeManager exposes the current AppTheme as a read-only flow, toConfig turns it into a
 * ThemeConfig, and AutoplayTheme builds a light or dark scheme from that config with a matching
 * onPrimary.
 */
package com.tortenex.client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class ThemeConfig(val primaryColor: Color)

/**
 * The app's theme; its primary colour is the splash screen's blue.
 */
enum class AppTheme(private val primaryColor: Color) {
    Default(Color(0xFF2892C2));

    fun toConfig() = ThemeConfig(primaryColor)
}

class ThemeManager {
    /**
     * Starts at Default, and nothing in this class changes it, so currentTheme only emits Default.
     */
    private val theme = MutableStateFlow(AppTheme.Default)
    val currentTheme: StateFlow<AppTheme> = theme.asStateFlow()
}

@Composable
fun AutoplayTheme(config: ThemeConfig, darkTheme: Boolean, content: @Composable () -> Unit) {
    // onPrimary follows the same black-or-white rule the key markers use, so text on primary
    // surfaces stays readable.
    val onPrimary = readableThemeContentColorFor(config.primaryColor)
    val colorScheme = if (darkTheme) {
        darkColorScheme(primary = config.primaryColor, onPrimary = onPrimary)
    } else {
        lightColorScheme(primary = config.primaryColor, onPrimary = onPrimary)
    }
    // Only primary and onPrimary are overridden; every other role keeps Material's default light
    // or dark value.
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Black or white, whichever reads better on the given colour.
 */
fun readableThemeContentColorFor(color: Color): Color = if (color.luminance() > 0.4f) Color.Black else Color.White
