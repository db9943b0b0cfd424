/*
 * Runs one server-time synchronization and mirrors its progress and outcome into a shared message
 * state for display.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.MutableState

import com.tortenex.client.core.time.ServerTimeCorrectionRequest
import com.tortenex.client.core.time.ServerTimeCorrectionResult
import com.tortenex.client.core.time.ServerTimeSynchronizer

internal suspend fun synchronizeAndReport(
    synchronizer: ServerTimeSynchronizer,
    request: ServerTimeCorrectionRequest,
    timeCorrectionMessage: MutableState<String?>
) {
    // This is set before the suspending call so the progress text stays visible while
    // synchronization runs.
    timeCorrectionMessage.value = "正在按服务端时间校准系统时间…"
    val result = synchronizer.synchronizeToServerTime(request)
    // Failure shows the synchronizer's own message, while success replaces the progress text with
    // fixed guidance.
    when (result) {
        is ServerTimeCorrectionResult.Success ->
            timeCorrectionMessage.value = "系统时间已校准，请重新进入演奏设置。"

        is ServerTimeCorrectionResult.Failure ->
            timeCorrectionMessage.value = result.message
    }
}
