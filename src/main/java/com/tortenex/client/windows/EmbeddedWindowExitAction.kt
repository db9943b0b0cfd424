/*
 * Callback that exits the entire Compose application, not just the embedded window.
 */
package com.tortenex.client.windows

import androidx.compose.ui.window.ApplicationScope

class EmbeddedWindowExitAction(
    private val scope: ApplicationScope,
) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
