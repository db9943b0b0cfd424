/*
 * When the parent handle is null, deactivates embedding, clears the stored parent handle and shows
 * the main window; otherwise nothing changes.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.MutableState

suspend fun resetEmbeddedWindow(
    parentWindowHandle: Long?,
    embeddedWindowActive: MutableState<Boolean>,
    embeddedParentWindowHandle: MutableState<Long?>,
    mainWindowVisible: MutableState<Boolean>,
) {
    if (parentWindowHandle == null) {
        embeddedWindowActive.value = false
        embeddedParentWindowHandle.value = null
        mainWindowVisible.value = true
    }
}
