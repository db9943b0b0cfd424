/*
 * Callback for the main window that exits the whole Compose application.
 */
package com.tortenex.client.windows

import androidx.compose.ui.window.ApplicationScope

class MainWindowExitAction(
    private val scope: ApplicationScope,
) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
