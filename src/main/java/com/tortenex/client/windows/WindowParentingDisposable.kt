/*
 * On dispose, calls WindowsWindowParenting.detachToDesktop for the scope's window, but only when a
 * parent handle was supplied; a null handle makes dispose a no-op.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import com.tortenex.client.core.platform.WindowsWindowParenting

/**
 * See [androidx.compose.runtime.DisposableEffect].
 */
public class WindowParentingDisposable(
    private val parentWindowHandle: Long?,
    private val scope: FrameWindowScope,
) : DisposableEffectResult {
    override fun dispose() {
        if (parentWindowHandle != null) {
            WindowsWindowParenting.detachToDesktop(scope.window)
        }
    }
}
