package com.tortenex.client.core.time

import com.tortenex.client.data.remote.ServerApi
import kotlin.math.abs
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Skews up to this are left alone; ensemble play tolerates them. */
private const val SKEW_THRESHOLD_MILLIS = 2_000L

class ServerTimeCorrectionCenter(private val api: ServerApi) {
    // No replay: a request already handled must not show again to a new collector; the newest wins.
    private val requestFlow = MutableSharedFlow<ServerTimeCorrectionRequest>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val requests: Flow<ServerTimeCorrectionRequest> get() = requestFlow

    fun post(request: ServerTimeCorrectionRequest) {
        requestFlow.tryEmit(request)
    }

    /** Reads the server's clock; posts a request when the local one is off by more than the threshold. */
    suspend fun checkServerTime() {
        val sentAt = System.currentTimeMillis()
        val serverTime = api.serverTimeMillis()
        // The server read its clock about halfway through the round trip.
        val localTime = sentAt + (System.currentTimeMillis() - sentAt) / 2
        val request = ServerTimeCorrectionRequest(serverTime, localTime)
        if (abs(request.skewMillis) > SKEW_THRESHOLD_MILLIS) post(request)
    }
}
