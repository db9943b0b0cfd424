/*
 * Calls DesktopFloatingWindowHost.uninstall when the Compose effect that returned it leaves
 * composition or restarts on changed keys.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult
import com.tortenex.client.core.platform.DesktopFloatingWindowHost

/**
 * See [androidx.compose.runtime.DisposableEffect].
 */
public class DesktopFloatingWindowDisposable : DisposableEffectResult {
    override fun dispose() {
        DesktopFloatingWindowHost.uninstall()
    }
}
