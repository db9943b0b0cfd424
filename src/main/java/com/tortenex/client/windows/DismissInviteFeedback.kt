/*
 * Wraps the coordinator as a String callback that passes a room id to dismissInviteFeedback.
 */
package com.tortenex.client.windows

import com.tortenex.client.feature.ensemble.application.EnsembleInvitationCoordinator

internal class DismissInviteFeedback(private val coordinator: EnsembleInvitationCoordinator) : (String) -> Unit {
    override fun invoke(roomId: String) {
        coordinator.dismissInviteFeedback(roomId)
    }
}
