/*
 * Copies the overlay visibility value, read once, into the floating window host's running state.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.MutableState
import com.tortenex.client.core.platform.DesktopFloatingWindowHost

suspend fun syncOverlayRunning(
    overlayVisible: MutableState<Boolean>,
) {
    DesktopFloatingWindowHost.setRunning(overlayVisible.value)
}
