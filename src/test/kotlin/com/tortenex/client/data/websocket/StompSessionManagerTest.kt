/*
 * Tests StompSessionManager against a running server: a signed-in user connects and subscribes,
 * which must leave the state at SUBSCRIBED, and stopping the server must then move it to
 * DISCONNECTED or ERROR. A malformed token makes connect return false and leaves the state at
 * ERROR.
 */
package com.tortenex.client.data.websocket

import com.tortenex.client.awaitValue
import com.tortenex.client.data.remote.ServerApi
import com.tortenex.client.signedIn
import com.tortenex.client.withStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StompSessionManagerTest {
    @Test
    fun connectsAndSubscribesThenNoticesTheDroppedConnection() = withStandIn { server, baseUrl ->
        val api = signedIn(baseUrl, "alice")
        val stomp = StompSessionManager(api)
        assertTrue(stomp.connect(api.token!!))
        assertTrue(stomp.subscribe("/user/queue/invitations") {})
        assertEquals(SessionState.SUBSCRIBED, stomp.sessionState.value)

        server.stop()
        // The wait accepts either state, so the test does not depend on which one the manager
        // reports for a dropped connection.
        stomp.sessionState.awaitValue { it == SessionState.DISCONNECTED || it == SessionState.ERROR }
    }

    @Test
    fun badTokenIsAnError() = withStandIn { _, baseUrl ->
        val stomp = StompSessionManager(ServerApi(baseUrl))
        assertFalse(stomp.connect("not-a-token"))
        assertEquals(SessionState.ERROR, stomp.sessionState.value)
    }
}
