/*
 * Adapts the invitation coordinator to a String callback that forwards each invite id to decline.
 */
package com.tortenex.client.windows

import com.tortenex.client.feature.ensemble.application.EnsembleInvitationCoordinator

internal class DeclineInvitation(private val coordinator: EnsembleInvitationCoordinator) : (String) -> Unit {
    override fun invoke(inviteId: String) {
        coordinator.decline(inviteId)
    }
}
