package com.tortenex.client.core.time

import com.tortenex.client.data.remote.ServerApi
import com.tortenex.client.withStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ServerTimeCorrectionCenterTest {
    /** Requests posted by one check against a server whose clock is [skewMillis] ahead. */
    private fun postedFor(skewMillis: Long): List<ServerTimeCorrectionRequest> {
        val posted = mutableListOf<ServerTimeCorrectionRequest>()
        withStandIn(skewMillis) { _, baseUrl ->
            val center = ServerTimeCorrectionCenter(ServerApi(baseUrl))
            // Unconfined: the collector takes each request at once, on the posting thread.
            val collector = launch(Dispatchers.Unconfined) { center.requests.collect { posted += it } }
            center.checkServerTime()
            collector.cancel()
        }
        return posted
    }

    @Test
    fun onlyASkewPastTheThresholdPostsARequest() {
        val request = postedFor(5_000).single()
        assertTrue(request.skewMillis in 4_000..6_000, request.toString())
        assertEquals(emptyList(), postedFor(0))
    }
}
