package com.tortenex.client.core.platform

import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser
import java.awt.Window

/**
 * Lets mouse input pass through a window to whatever lies below it (WS_EX_TRANSPARENT with
 * WS_EX_LAYERED).
 */
object WindowsWindowPassthrough {
    /** False when nothing was changed: off Windows, or the window has no native handle. */
    fun setMousePassthrough(window: Window, enabled: Boolean): Boolean {
        val hwnd = WindowsWindowParenting.hwndOf(window) ?: return false
        val style = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE)
        // WS_EX_LAYERED stays when turning off: the transparent overlay needs it.
        val updated = if (enabled) {
            style or WinUser.WS_EX_TRANSPARENT or WinUser.WS_EX_LAYERED
        } else {
            style and WinUser.WS_EX_TRANSPARENT.inv()
        }
        User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_EXSTYLE, updated)
        return true
    }
}
