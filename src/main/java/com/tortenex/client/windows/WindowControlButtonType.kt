package com.tortenex.client.windows

/**
 * Window control buttons: Minimize and Close, with no maximize entry.
 */
private enum class WindowControlButtonType {
    Minimize,
    Close
}
