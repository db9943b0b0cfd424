package com.tortenex.client.core.time

/**
 * The local clock was found [skewMillis] behind (negative: ahead of) the server's.
 */
data class ServerTimeCorrectionRequest(val serverTimeMillis: Long, val localTimeMillis: Long) {
    val skewMillis: Long get() = serverTimeMillis - localTimeMillis
}

sealed interface ServerTimeCorrectionResult {
    data object Success : ServerTimeCorrectionResult

    data class Failure(val message: String) : ServerTimeCorrectionResult
}

/**
 * Sets the system clock to the server's time.
 */
fun interface ServerTimeSynchronizer {
    suspend fun synchronizeToServerTime(request: ServerTimeCorrectionRequest): ServerTimeCorrectionResult
}
