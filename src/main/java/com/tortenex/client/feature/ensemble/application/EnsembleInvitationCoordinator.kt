/*
 * Holds the pending ensemble invitations and the server's feedback for the UI in one state flow.
 * start makes sure the STOMP session is connected and subscribed to the invitation destination,
 * and onMessage merges each queued message into the state. accept and decline send the answer over
 * STOMP and drop the invitation locally at once. accept also starts a server clock check, which
 * can post a time correction request.
 */
package com.tortenex.client.feature.ensemble.application

import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.data.websocket.SessionState
import com.tortenex.client.data.websocket.StompSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * from is empty when the message names no sender.
 */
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
    /**
     * With a SupervisorJob, one failed launch doesn't cancel the scope, so later starts and clock
     * checks still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stateFlow = MutableStateFlow(EnsembleInvitationState())
    /**
     * Only the last launched job is kept; start reads it to avoid a second subscription.
     */
    private var listening: Job? = null

    val state: StateFlow<EnsembleInvitationState> get() = stateFlow

    fun start() {
        // Startup checks may run again; one subscription is enough.
        if (listening?.isActive == true || stompSessionManager.sessionState.value == SessionState.SUBSCRIBED) return
        // Reuses a session that is already CONNECTED; otherwise connects with the saved token.
        // Without a token, nothing is subscribed.
        listening = scope.launch {
            val connected = stompSessionManager.sessionState.value == SessionState.CONNECTED ||
                sessionRepository.token?.let { stompSessionManager.connect(it) } == true
            // If connecting or subscribing fails, the job simply ends, so a later start tries
            // again.
            if (connected) stompSessionManager.subscribe(INVITATIONS, ::onMessage)
        }
    }

    fun accept(inviteId: String) {
        answer(inviteId, "/app/invitations/accept")
        // An ensemble is being joined: the clocks must agree. A failed check changes nothing here.
        scope.launch { runCatching { serverTimeCorrectionCenter.checkServerTime() } }
    }

    fun decline(inviteId: String): Unit = answer(inviteId, "/app/invitations/decline")

    fun dismissInviteFeedback(roomId: String): Unit = stateFlow.update { it.copy(inviteFeedback = it.inviteFeedback - roomId) }

    fun dismissStatusUpdate(roomId: String): Unit = stateFlow.update { it.copy(statusUpdates = it.statusUpdates - roomId) }

    private fun answer(inviteId: String, destination: String) {
        // Without a pending entry the id stands in for the room, so the server's feedback still has a key.
        val roomId = stateFlow.value.pending.find { it.id == inviteId }?.roomId ?: inviteId
        val body = buildJsonObject {
            put("inviteId", inviteId)
            put("roomId", roomId)
        }
        // The invitation leaves pending whether or not the frame could be sent.
        stompSessionManager.send(destination, body.toString())
        stateFlow.update { state -> state.copy(pending = state.pending.filterNot { it.id == inviteId }) }
    }

    private fun onMessage(body: String) {
        // Bodies that aren't a JSON object, or that lack roomId, are ignored.
        val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return
        fun text(name: String) = json[name]?.jsonPrimitive?.contentOrNull
        val roomId = text("roomId") ?: return
        val message = text("message").orEmpty()
        // Unknown types are ignored. feedback and status keep only the latest message per room.
        when (text("type")) {
            "invitation" -> {
                // An invitation without an id is dropped.
                val invitation = EnsembleInvitation(text("id") ?: return, roomId, text("from").orEmpty())
                // A repeated id replaces the earlier entry and moves it to the end of the list.
                stateFlow.update { state -> state.copy(pending = state.pending.filterNot { it.id == invitation.id } + invitation) }
            }
            "feedback" -> stateFlow.update { it.copy(inviteFeedback = it.inviteFeedback + (roomId to message)) }
            "status" -> stateFlow.update { it.copy(statusUpdates = it.statusUpdates + (roomId to message)) }
        }
    }

    private companion object {
        /**
         * The destination that start subscribes to for incoming invitation messages.
         */
        const val INVITATIONS = "/user/queue/invitations"
    }
}
