/*
 * Pairs an app icon token with its tint color, compared by value as a data class.
 */
package com.tortenex.client.windows

import androidx.compose.ui.graphics.Color
import com.tortenex.client.ui.components.AppIconToken

internal data class EmbeddedOrbBadge(val icon: AppIconToken, val tint: Color)
