/*
 * Gives a Compose effect a disposal step that passes the scope's frame window to
 * WindowsWindowParenting.detachToDesktop when the effect is disposed.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import com.tortenex.client.core.platform.WindowsWindowParenting

private class DetachWindowDisposable(private val window: FrameWindowScope) : DisposableEffectResult {
    override fun dispose() = WindowsWindowParenting.detachToDesktop(window.window)
}
