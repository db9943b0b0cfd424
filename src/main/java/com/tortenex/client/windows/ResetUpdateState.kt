/*
 * Exposes the settings model's update-state reset as a no-argument callback.
 */
package com.tortenex.client.windows

import com.tortenex.client.feature.settings.ui.SettingsScreenModel

internal class ResetUpdateState(private val model: SettingsScreenModel) : () -> Unit {
    override fun invoke() {
        model.resetUpdateState()
    }
}
