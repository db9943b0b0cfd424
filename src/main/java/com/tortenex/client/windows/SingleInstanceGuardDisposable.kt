/*
 * On dispose, uninstalls both WindowsSingleInstanceGuard handlers, activation first and shutdown
 * second.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.DisposableEffectResult

/**
 * See [androidx.compose.runtime.DisposableEffect].
 */
public class SingleInstanceGuardDisposable : DisposableEffectResult {
    override fun dispose() {
        WindowsSingleInstanceGuard.uninstallActivationHandler()
        WindowsSingleInstanceGuard.uninstallShutdownHandler()
    }
}
