/*
 * Makes the AWT window background fully transparent with zero alpha, then places it at the given
 * rectangle's position and size.
 */
package com.tortenex.client.windows

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Color
import java.awt.Rectangle

suspend fun applyTransparentWindow(
    windowScope: FrameWindowScope,
    windowBounds: Rectangle,
) = windowScope.window.run {
    background = Color(0, 0, 0, 0)
    setBounds(windowBounds.x, windowBounds.y, windowBounds.width, windowBounds.height)
}
