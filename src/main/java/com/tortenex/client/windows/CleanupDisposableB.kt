/*
 * Adapts a cleanup lambda into a Compose effect result, whose dispose() just runs it.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult

private class CleanupDisposableB(private val cleanup: () -> Unit) : DisposableEffectResult {
    override fun dispose() = cleanup()
}
