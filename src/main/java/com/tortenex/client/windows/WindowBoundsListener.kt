/*
 * Listens for AWT resize and move events and handles both the same way. It compares the window's
 * current bounds with the fixed rectangle captured at construction, and resets the window whenever
 * any coordinate or size differs.
 */
package com.tortenex.client.windows

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

// Snaps the window back to the fixed bounds whenever it is resized or moved.
internal class WindowBoundsListener(
    private val windowScope: FrameWindowScope,
    private val windowBounds: Rectangle
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        val window = windowScope.window
        val bounds = window.bounds
        // Restoring only on a mismatch matters because setBounds fires further move and resize
        // events; those events see matching bounds and stop instead of looping.
        if (bounds.width != windowBounds.width ||
            bounds.height != windowBounds.height ||
            bounds.x != windowBounds.x ||
            bounds.y != windowBounds.y
        ) {
            window.setBounds(windowBounds.x, windowBounds.y, windowBounds.width, windowBounds.height)
        }
    }

    override fun componentMoved(e: ComponentEvent) {
        val window = windowScope.window
        val bounds = window.bounds
        if (bounds.width != windowBounds.width ||
            bounds.height != windowBounds.height ||
            bounds.x != windowBounds.x ||
            bounds.y != windowBounds.y
        ) {
            window.setBounds(windowBounds.x, windowBounds.y, windowBounds.width, windowBounds.height)
        }
    }
}
