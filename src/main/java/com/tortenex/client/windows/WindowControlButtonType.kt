/*
 * Kinds of window control button: minimize and close.
 */
package com.tortenex.client.windows

internal enum class WindowControlButtonType {
    Minimize,
    Close
}
