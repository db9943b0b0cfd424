/*
 * Starts update checking and the invitation coordinator, but only for an authenticated session.
 */
package com.tortenex.client.windows

import com.tortenex.client.feature.ensemble.application.EnsembleInvitationCoordinator
import com.tortenex.client.feature.settings.ui.SettingsScreenModel

internal fun runStartupChecks(
    isAuthenticated: Boolean,
    settingsModel: SettingsScreenModel,
    ensembleInvitationCoordinator: EnsembleInvitationCoordinator
) {
    // Unauthenticated callers trigger nothing, and the update check is requested before the
    // coordinator starts.
    if (isAuthenticated) {
        settingsModel.onCheckUpdatesOnStartup()
        ensembleInvitationCoordinator.start()
    }
}
