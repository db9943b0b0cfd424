/*
 * Checks how MainCollector writes server-time correction results into a Compose state. A Success
 * that arrives after the handler suspends sets the fixed confirmation text, and a Failure sets its
 * own message unchanged.
 */
package com.tortenex.client.windows

import androidx.compose.runtime.mutableStateOf
import com.tortenex.client.core.time.ServerTimeCorrectionRequest
import com.tortenex.client.core.time.ServerTimeCorrectionResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

class MainCollectorTest {
    private val request = ServerTimeCorrectionRequest(serverTimeMillis = 10_000L, localTimeMillis = 5_000L)

    @Test
    fun confirmedCorrectionReportsSuccessAfterSuspendingAndFailureAsIs() = runBlocking {
        val message = mutableStateOf<String?>(null)
        // The delay makes emit suspend, so the result comes back through EmitContinuation.
        MainCollector({ delay(20); ServerTimeCorrectionResult.Success }, message).collect(flowOf(request))
        assertEquals("系统时间已校准，请重新进入演奏设置。", message.value)
        // The same state is reused, so the failure text must replace the earlier success text. The
        // flow emits twice, and the message must still equal that text afterwards.
        MainCollector({ ServerTimeCorrectionResult.Failure("需要管理员权限") }, message).collect(flowOf(request, request))
        assertEquals("需要管理员权限", message.value)
    }
}
