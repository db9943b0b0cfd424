package com.tortenex.client.feature.ensemble.application

import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.data.websocket.StompSessionManager
import kotlinx.coroutines.flow.StateFlow

data class EnsembleInvitation(val id: String, val roomId: String, val from: String)

data class EnsembleInvitationState(
    val pending: List<EnsembleInvitation> = emptyList(),
    /** Feedback on an answered invitation, by room id. */
    val inviteFeedback: Map<String, String> = emptyMap(),
    /** Room status updates, by room id. */
    val statusUpdates: Map<String, String> = emptyMap(),
)

class EnsembleInvitationCoordinator(
    private val stompSessionManager: StompSessionManager,
    private val sessionRepository: UserSessionRepository,
    private val serverTimeCorrectionCenter: ServerTimeCorrectionCenter,
) {
    val state: StateFlow<EnsembleInvitationState> get() = TODO()

    fun start(): Unit = TODO()

    fun accept(inviteId: String): Unit = TODO()

    fun decline(inviteId: String): Unit = TODO()

    fun dismissInviteFeedback(roomId: String): Unit = TODO()

    fun dismissStatusUpdate(roomId: String): Unit = TODO()
}
