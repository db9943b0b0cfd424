package com.tortenex.client.windows

import com.tortenex.client.awaitValue
import com.tortenex.client.core.session.AuthState
import com.tortenex.client.core.time.ServerTimeCorrectionCenter
import com.tortenex.client.data.repository.UserSessionRepository
import com.tortenex.client.data.websocket.SessionState
import com.tortenex.client.data.websocket.StompSessionManager
import com.tortenex.client.feature.ensemble.application.EnsembleInvitationCoordinator
import com.tortenex.client.feature.settings.ui.SettingsScreenModel
import com.tortenex.client.feature.settings.ui.UpdateState
import com.tortenex.client.signedIn
import com.tortenex.client.withStandIn
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay

class StartupTest {
    @Test
    fun eachAuthStateReportsItsStage() {
        val stages = mutableListOf<String>()
        listOf(AuthState.Unknown, AuthState.Authenticated, AuthState.Unauthenticated).forEach { reportStartupStage(stages::add, it) }
        assertEquals(listOf("正在恢复登录状态", "登录状态恢复完成", "进入登录界面"), stages)
    }

    @Test
    fun startupChecksRunOnlyOnceSignedIn() = withStandIn(latestVersion = "9.0.0") { _, baseUrl ->
        val api = signedIn(baseUrl, "carol")
        val stomp = StompSessionManager(api)
        val settings = SettingsScreenModel(api, "1.0.0")
        val sessionRepository = UserSessionRepository(api, createTempDirectory().toFile())
        val coordinator = EnsembleInvitationCoordinator(stomp, sessionRepository, ServerTimeCorrectionCenter(api))

        // Nothing signals that no work started, so a fixed 300 ms pause gives any wrongly launched
        // check time to change these states before they are asserted.
        runStartupChecks(false, settings, coordinator)
        delay(300)
        assertEquals(SessionState.IDLE, stomp.sessionState.value)
        assertEquals(UpdateState.None, settings.state.value)

        runStartupChecks(true, settings, coordinator)
        stomp.sessionState.awaitValue { it == SessionState.SUBSCRIBED }
        settings.state.awaitValue { it is UpdateState.Available }
    }
}
