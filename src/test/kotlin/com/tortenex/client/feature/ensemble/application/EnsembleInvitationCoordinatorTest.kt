/*
 * Runs the invitation flow end to end. Alice logs in through UserSessionRepository, backed by a
 * temporary directory, and the coordinator is started. Bob posts an invitation, which must appear
 * as the single pending entry. Accepting it must produce join feedback and a status update, both
 * keyed by room id. Declining an unknown id must produce the expired-invitation text, keyed by
 * that id.
 */
package com.tortenex.client.feature.ensemble.application

import com.tortenex.client.awaitValue
import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.data.remote.ServerApi
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.data.websocket.SessionState
import com.tortenex.client.data.websocket.StompSessionManager
import com.tortenex.client.signedIn
import com.tortenex.client.withStandIn
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class EnsembleInvitationCoordinatorTest {
    @Test
    fun invitationArrivesAndItsAnswersGetFeedback() = withStandIn { _, baseUrl ->
        val api = ServerApi(baseUrl)
        val session = UserSessionRepository(api, createTempDirectory("play-go-invite").toFile())
        session.login("alice", "secret")
        val stomp = StompSessionManager(api)
        val coordinator = EnsembleInvitationCoordinator(stomp, session, ServerTimeCorrectionCenter(api))

        coordinator.start()
        // The invitation is posted only after SUBSCRIBED, so it is not sent before the coordinator
        // is listening for it.
        stomp.sessionState.awaitValue { it == SessionState.SUBSCRIBED }
        val invite = buildJsonObject {
            put("from", "bob")
            put("to", "alice")
            put("roomId", "room-1")
        }
        signedIn(baseUrl, "bob").post("admin/invitations", invite)
        val invitation = coordinator.state.awaitValue { it.pending.isNotEmpty() }.pending.single()

        coordinator.accept(invitation.id)
        coordinator.state.awaitValue {
            it.inviteFeedback["room-1"] == "已加入房间 room-1" && it.statusUpdates["room-1"] == "alice 加入了房间"
        }

        // An id that was never issued still gets feedback, stored under the id itself rather than
        // under a room.
        coordinator.decline("unknown-invite")
        coordinator.state.awaitValue { it.inviteFeedback["unknown-invite"] == "邀请已失效" }
    }
}
