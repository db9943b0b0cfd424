package com.tortenex.client.core.time

import com.tortenex.client.data.remote.ServerApi

class WindowsServerTimeSynchronizer(private val api: ServerApi) : ServerTimeSynchronizer {
    override suspend fun synchronizeToServerTime(request: ServerTimeCorrectionRequest): ServerTimeCorrectionResult = TODO()
}
