package com.tortenex.client.data.repository

import com.tortenex.client.core.session.AuthState
import com.tortenex.client.data.remote.ServerApi
import java.io.File
import kotlinx.coroutines.flow.StateFlow

data class UserProfile(
    val userId: String?,
    val username: String,
    val nickname: String?,
    val avatarBase64: String?,
    val updatedAt: Long,
)

class UserSessionRepository(private val api: ServerApi, private val dataDir: File) {
    val authState: StateFlow<AuthState> get() = TODO()
    val userProfile: StateFlow<UserProfile?> get() = TODO()
    val token: String? get() = TODO()

    suspend fun restoreSession(): Unit = TODO()

    /** Null when signed in, else the reason to show. */
    suspend fun login(username: String, password: String): String? = TODO()
}
