/*
 * Immutable snapshot of the startup stage label that the splash shows.
 */
package com.tortenex.client.windows

internal data class WindowsNativeSplashState(
    val stage: String,
)
