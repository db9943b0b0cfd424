package com.tortenex.client.core.time

import com.tortenex.client.data.remote.ServerApi
import kotlinx.coroutines.flow.Flow

class ServerTimeCorrectionCenter(private val api: ServerApi) {
    val requests: Flow<ServerTimeCorrectionRequest> get() = TODO()

    fun post(request: ServerTimeCorrectionRequest): Unit = TODO()

    /** Reads the server's clock; posts a request when the local one is off by more than the threshold. */
    suspend fun checkServerTime(): Unit = TODO()
}
