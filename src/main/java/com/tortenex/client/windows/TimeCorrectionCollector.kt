/*
 * Stores each incoming correction request as pending, suspending for as long as the requests flow
 * keeps emitting.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.MutableState

import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.core.time.ServerTimeCorrectionRequest

internal suspend fun collectTimeCorrections(
    serverTimeCorrectionCenter: ServerTimeCorrectionCenter,
    pendingTimeCorrection: MutableState<ServerTimeCorrectionRequest?>,
    timeCorrectionMessage: MutableState<String?>
) {
    serverTimeCorrectionCenter.requests.collect { request ->
        pendingTimeCorrection.value = request
        // Clears earlier progress or outcome text so each new request starts without a stale
        // message.
        timeCorrectionMessage.value = null
    }
}
