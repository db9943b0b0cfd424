/*
 * Tracks the sign-in state and the user's profile as StateFlows and persists the session token to
 * a file. restoreSession reads the saved token into ServerApi, confirms it by loading the profile,
 * and moves the state from Unknown to Authenticated or Unauthenticated. login posts credentials,
 * loads the profile, and only then saves the token. The token lives on ServerApi, which every
 * request reads, so both paths set it there before loading the profile.
 */
package com.tortenex.client.data.repository

import com.tortenex.client.core.session.AuthState
import com.tortenex.client.data.remote.ServerApi
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Fields missing from the profile reply stay null. username falls back to an empty string and
 * updatedAt to 0.
 */
data class UserProfile(
    val userId: String?,
    val username: String,
    val nickname: String?,
    val avatarBase64: String?,
    val updatedAt: Long,
)

/**
 * The signed-in user: the session token is kept in [dataDir] so the next start signs in without
 * asking again.
 */
class UserSessionRepository(private val api: ServerApi, private val dataDir: File) {
    /**
     * This stays Unknown until restoreSession finishes or a login succeeds or fails.
     */
    private val authStateFlow = MutableStateFlow<AuthState>(AuthState.Unknown)
    private val userProfileFlow = MutableStateFlow<UserProfile?>(null)
    private val tokenFile get() = File(dataDir, TOKEN_FILE_NAME)

    val authState: StateFlow<AuthState> get() = authStateFlow
    val userProfile: StateFlow<UserProfile?> get() = userProfileFlow
    /**
     * It is read from ServerApi, not stored here. It is null until a token is restored or a login
     * succeeds, and again after a refusal or a failed login.
     */
    val token: String? get() = api.token

    suspend fun restoreSession() {
        // A missing file, or one holding only whitespace, counts as no saved session.
        val saved = withContext(Dispatchers.IO) { tokenFile.takeIf { it.isFile }?.readText()?.trim() }
        if (saved.isNullOrEmpty()) {
            authStateFlow.value = AuthState.Unauthenticated
            return
        }
        // The token is set before loadProfile so that the profile request carries it.
        api.token = saved
        try {
            loadProfile()
            authStateFlow.value = AuthState.Authenticated
        } catch (e: ServerApi.ServerException) {
            // Only a refusal makes the saved token worthless; other errors keep it for the next start.
            if (e.status == 401) {
                withContext(Dispatchers.IO) { tokenFile.delete() }
                api.token = null
            }
            authStateFlow.value = AuthState.Unauthenticated
        } catch (e: IOException) {
            // A network error leaves both the token file and api.token in place.
            authStateFlow.value = AuthState.Unauthenticated
        }
    }

    /** Null when signed in, else the reason to show. */
    suspend fun login(username: String, password: String): String? =
        try {
            val body = buildJsonObject {
                put("username", username)
                put("password", password)
            }
            // A success reply without a token is turned into a ServerException, so it takes the
            // same failure path as a refused login.
            val token = api.post("api/auth/login", body)["token"]?.jsonPrimitive?.contentOrNull
                ?: throw ServerApi.ServerException(500, "服务器未返回登录凭证")
            api.token = token
            // The profile is loaded before the token is written, so a token that the profile
            // request refuses is never saved.
            loadProfile()
            withContext(Dispatchers.IO) {
                dataDir.mkdirs()
                tokenFile.writeText(token)
            }
            authStateFlow.value = AuthState.Authenticated
            null
        } catch (e: ServerApi.ServerException) {
            // Clears the token and profile so that a half-finished login leaves nobody signed in.
            signedOut()
            e.message
        } catch (e: IOException) {
            signedOut()
            "无法连接服务器，请检查网络后重试"
        }

    private fun signedOut() {
        api.token = null
        userProfileFlow.value = null
        authStateFlow.value = AuthState.Unauthenticated
    }

    private suspend fun loadProfile() {
        val json = api.get("api/profile")
        // A field that is absent or JSON null gives null through contentOrNull.
        fun text(name: String) = json[name]?.jsonPrimitive?.contentOrNull
        userProfileFlow.value = UserProfile(
            userId = text("userId"),
            username = text("username").orEmpty(),
            nickname = text("nickname"),
            avatarBase64 = text("avatarBase64"),
            updatedAt = json["updatedAt"]?.jsonPrimitive?.longOrNull ?: 0L,
        )
    }

    private companion object {
        /**
         * A plain-text file inside dataDir holding only the token.
         */
        const val TOKEN_FILE_NAME = "session.token"
    }
}
