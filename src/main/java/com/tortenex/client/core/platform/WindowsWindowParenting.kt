package com.tortenex.client.core.platform

import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Rectangle
import java.awt.Window

data class WindowParentingResult(val ok: Boolean, val errorCode: Int? = null)

/**
 * Win32 user32 calls missing from jna-platform's User32.
 */
internal interface User32Extra : StdCallLibrary {
    fun MapWindowPoints(from: HWND?, to: HWND?, points: RECT, count: Int): Int

    companion object {
        val INSTANCE: User32Extra by lazy { Native.load("user32", User32Extra::class.java, W32APIOptions.DEFAULT_OPTIONS) }
    }
}

/**
 * Hosts AWT windows inside a foreign parent window through Win32 (SetParent, child styles and
 * client coordinates). Off Windows, or for a window without a native handle, every call reports
 * failure without throwing, so callers fall back to plain AWT bounds.
 */
object WindowsWindowParenting {
    /** ERROR_CALL_NOT_IMPLEMENTED: this system has no Win32. */
    private const val ERROR_NOT_WINDOWS = 120

    /** ERROR_INVALID_WINDOW_HANDLE: the AWT window has no native window yet. */
    private const val ERROR_NO_HANDLE = 1400

    internal fun hwndOf(window: Window): HWND? =
        if (Platform.isWindows()) Native.getComponentPointer(window)?.let(::HWND) else null

    private fun handle(value: Long) = HWND(Pointer(value))

    private inline fun call(window: Window, action: (HWND) -> Boolean): WindowParentingResult {
        if (!Platform.isWindows()) return WindowParentingResult(false, ERROR_NOT_WINDOWS)
        val hwnd = hwndOf(window) ?: return WindowParentingResult(false, ERROR_NO_HANDLE)
        return if (action(hwnd)) WindowParentingResult(true) else WindowParentingResult(false, Kernel32.INSTANCE.GetLastError())
    }

    /** Makes the window a child (WS_CHILD instead of WS_POPUP) of the parent handle. */
    fun attachToParent(window: Window, parentHandle: Long): WindowParentingResult = call(window) { hwnd ->
        val style = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_STYLE)
        User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_STYLE, (style and WinUser.WS_POPUP.inv()) or WinUser.WS_CHILD)
        User32.INSTANCE.SetParent(hwnd, handle(parentHandle)) != null
    }

    fun detachToDesktop(window: Window) {
        call(window) { hwnd ->
            User32.INSTANCE.SetParent(hwnd, null)
            val style = User32.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_STYLE)
            User32.INSTANCE.SetWindowLong(hwnd, WinUser.GWL_STYLE, (style and WinUser.WS_CHILD.inv()) or WinUser.WS_POPUP)
            true
        }
    }

    fun bringToFront(window: Window) {
        call(window) { hwnd ->
            User32.INSTANCE.SetWindowPos(
                hwnd, HWND(Pointer.NULL), 0, 0, 0, 0,
                WinUser.SWP_NOMOVE or WinUser.SWP_NOSIZE or WinUser.SWP_NOACTIVATE,
            )
        }
    }

    /** The parent's client area, origin (0, 0), or null when it can't be read. */
    fun getClientBounds(parentHandle: Long): Rectangle? {
        if (!Platform.isWindows()) return null
        val rect = RECT()
        if (!User32.INSTANCE.GetClientRect(handle(parentHandle), rect)) return null
        return rect.toRectangle()
    }

    /** The window's bounds in the parent's client coordinates. */
    fun getBoundsInParentClient(window: Window, parentHandle: Long): Rectangle? {
        val hwnd = hwndOf(window) ?: return null
        val rect = RECT()
        if (!User32.INSTANCE.GetWindowRect(hwnd, rect)) return null
        User32Extra.INSTANCE.MapWindowPoints(null, handle(parentHandle), rect, 2)
        return rect.toRectangle()
    }

    /** Places the window at bounds given in the parent's client coordinates. */
    fun setBoundsInParentClient(window: Window, parentHandle: Long, bounds: Rectangle): WindowParentingResult = call(window) { hwnd ->
        val rect = bounds.toRect()
        // A window that is not (yet) the parent's child is placed in screen coordinates.
        if (User32.INSTANCE.GetAncestor(hwnd, WinUser.GA_PARENT)?.pointer != Pointer(parentHandle)) {
            User32Extra.INSTANCE.MapWindowPoints(handle(parentHandle), null, rect, 2)
        }
        setWindowPos(hwnd, rect)
    }

    /** Places the window at bounds given in screen coordinates, whatever its parent. */
    fun setBoundsFromScreen(window: Window, bounds: Rectangle): WindowParentingResult = call(window) { hwnd ->
        val rect = bounds.toRect()
        // GA_PARENT, unlike GetParent, never answers a popup's owner; a top-level window gets the desktop.
        User32.INSTANCE.GetAncestor(hwnd, WinUser.GA_PARENT)?.let { parent -> User32Extra.INSTANCE.MapWindowPoints(null, parent, rect, 2) }
        setWindowPos(hwnd, rect)
    }

    fun getScreenBounds(window: Window): Rectangle {
        val hwnd = hwndOf(window) ?: return window.bounds
        val rect = RECT()
        return if (User32.INSTANCE.GetWindowRect(hwnd, rect)) rect.toRectangle() else window.bounds
    }

    private fun setWindowPos(hwnd: HWND, rect: RECT): Boolean = User32.INSTANCE.SetWindowPos(
        hwnd, null, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top,
        WinUser.SWP_NOZORDER or WinUser.SWP_NOACTIVATE,
    )

    private fun RECT.toRectangle() = Rectangle(left, top, right - left, bottom - top)

    private fun Rectangle.toRect() = RECT().also {
        it.left = x
        it.top = y
        it.right = x + width
        it.bottom = y + height
    }
}
