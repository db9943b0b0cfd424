@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.tortenex.client.windows

import androidx.compose.runtime.MutableState
import com.tortenex.client.core.time.ServerTimeCorrectionRequest
import com.tortenex.client.core.time.ServerTimeSynchronizer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow

/**
 * Main's collector of the time corrections the user confirmed: each one runs
 * synchronizeAndReport. emit is written in continuation-passing form, resumed by EmitContinuation.
 */
internal class MainCollector(
    private val synchronizer: ServerTimeSynchronizer,
    private val timeCorrectionMessage: MutableState<String?>,
) {
    fun emit(value: Any?, continuation: Continuation<Any?>): Any? {
        // A resumed call carries its own EmitContinuation with the high bit set; clear it and go on.
        val frame = if (continuation is EmitContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            EmitContinuation(this, continuation)
        }
        when (frame.label) {
            0 -> {
                frame.spill0 = value
                frame.label = 1
                val step: suspend () -> Unit = {
                    synchronizeAndReport(synchronizer, value as ServerTimeCorrectionRequest, timeCorrectionMessage)
                }
                if (step.startCoroutineUninterceptedOrReturn(frame) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> (frame.result as Result<*>).getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        frame.spill0 = null
        return Unit
    }

    suspend fun collect(flow: Flow<ServerTimeCorrectionRequest>) {
        flow.collect { request ->
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> emit(request, continuation) }
        }
    }
}
