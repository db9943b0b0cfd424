/*
 * Removes the given component listener from the scope's window when the effect is disposed, so
 * that the listener stops receiving component events for that window.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.ComponentListener

/**
 * See [androidx.compose.runtime.DisposableEffect].
 */
public class WindowListenerDisposable(
    private val scope: FrameWindowScope,
    private val listener: ComponentListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeComponentListener(listener)
    }
}
