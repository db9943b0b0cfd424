/*
 * On dispose, passes false to WindowsWindowPassthrough.setMousePassthrough for the scope's window,
 * which resets the passthrough setting that the effect controls.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import com.tortenex.client.core.platform.WindowsWindowPassthrough

/**
 * See [androidx.compose.runtime.DisposableEffect].
 */
public class WindowMousePassthroughDisposable(
    private val scope: FrameWindowScope,
) : DisposableEffectResult {
    override fun dispose() {
        WindowsWindowPassthrough.setMousePassthrough(scope.window, false)
    }
}
