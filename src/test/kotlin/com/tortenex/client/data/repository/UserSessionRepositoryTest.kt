package com.tortenex.client.data.repository

import com.tortenex.client.core.session.AuthState
import com.tortenex.client.data.remote.ServerApi
import com.tortenex.client.withStandIn
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UserSessionRepositoryTest {
    private val dataDir = createTempDirectory("play-go-session").toFile().apply { deleteOnExit() }

    @Test
    fun loginIsRestoredByAFreshRepository() = withStandIn { _, baseUrl ->
        assertNull(UserSessionRepository(ServerApi(baseUrl), dataDir).login("alice", "secret"))

        val restored = UserSessionRepository(ServerApi(baseUrl), dataDir)
        restored.restoreSession()
        assertEquals(AuthState.Authenticated, restored.authState.value)
        assertEquals("alice", restored.userProfile.value?.username)
    }

    @Test
    fun wrongPasswordStaysUnauthenticatedWithTheServersMessage() = withStandIn { _, baseUrl ->
        UserSessionRepository(ServerApi(baseUrl), dataDir).login("bob", "secret")

        val repository = UserSessionRepository(ServerApi(baseUrl), createTempDirectory().toFile())
        assertEquals("用户名或密码错误", repository.login("bob", "wrong"))
        assertEquals(AuthState.Unauthenticated, repository.authState.value)
    }
}
