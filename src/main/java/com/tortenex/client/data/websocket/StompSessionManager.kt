package com.tortenex.client.data.websocket

import com.tortenex.client.data.remote.ServerApi
import kotlinx.coroutines.flow.StateFlow

class StompSessionManager(private val api: ServerApi) {
    val sessionState: StateFlow<SessionState> get() = TODO()
    val isEncrypted: StateFlow<Boolean> get() = TODO()

    suspend fun connect(token: String): Boolean = TODO()

    suspend fun subscribe(destination: String, onMessage: (String) -> Unit): Boolean = TODO()

    fun send(destination: String, body: String): Unit = TODO()

    fun disconnect(): Unit = TODO()
}
