package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Window

/**
 * See [androidx.compose.runtime.DisposableEffect].
 */
public class EmbeddedAwtWindowDisposable(
    private val cleanup: () -> Unit,
    private val scope: FrameWindowScope,
    private val embeddedAwtWindowDelegate: MutableState<Window?>,
) : DisposableEffectResult {
    /**
     * Runs the caller's cleanup first. The shared state is cleared only if no newer window has
     * replaced it, so that window is kept.
     */
    override fun dispose() {
        cleanup()
        // Only clear the embedded window if it still refers to this window.
        if (embeddedAwtWindowDelegate.value == scope.window) {
            embeddedAwtWindowDelegate.value = null
        }
    }
}
