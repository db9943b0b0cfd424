package com.tortenex.client

import com.tortenex.client.data.remote.ServerApi
import com.tortenex.stub.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Runs [block] against a fresh in-process stand-in server, given its base URL. */
fun withStandIn(
    skewMillis: Long = 0L,
    latestVersion: String = "1.0.0",
    block: suspend CoroutineScope.(server: StandInServer, baseUrl: String) -> Unit,
) {
    val server = StandInServer(skewMillis, latestVersion)
    val baseUrl = "http://127.0.0.1:${server.start()}"
    try {
        runBlocking { withTimeout(30_000) { block(server, baseUrl) } }
    } finally {
        server.stop()
    }
}

/** An api signed in as [username] (created on first sign-in). */
suspend fun signedIn(baseUrl: String, username: String, password: String = "secret"): ServerApi {
    val api = ServerApi(baseUrl)
    val body = buildJsonObject {
        put("username", username)
        put("password", password)
    }
    api.token = api.post("api/auth/login", body).getValue("token").jsonPrimitive.content
    return api
}

suspend fun <T> StateFlow<T>.awaitValue(predicate: (T) -> Boolean): T = withTimeout(10_000) { first(predicate) }
