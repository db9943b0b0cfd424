/*
 * Wraps the JDK HttpClient for the server's JSON API. get and post build a request through
 * request, which resolves the path against the base URL and adds the Bearer token when one is set.
 * send then awaits the response and either returns its JSON object or throws ServerException.
 * download follows the same request path but streams the body into a file on the IO dispatcher
 * instead of parsing it. The token is shared mutable state that the session repository sets and
 * clears.
 */
package com.tortenex.client.data.remote

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The server's REST API (JSON over HTTP). Its base URL is the setting `playgo.server`.
 */
class ServerApi(
    val baseUrl: String = System.getProperty("playgo.server", "http://localhost:8787").trimEnd('/'),
) {
    /**
     * status holds the HTTP status code, which callers branch on (401, 404). message is the text
     * meant for the user.
     */
    class ServerException(val status: Int, message: String) : Exception(message)

    /**
     * Only connecting is limited to 5 seconds here; each request also gets its own 15-second
     * timeout in request.
     */
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

    /** Session token sent as a Bearer header once signed in. */
    @Volatile
    var token: String? = null

    /** ws:// for http://, wss:// for https://, on the same host. */
    val webSocketUrl: String get() = baseUrl.replaceFirst("http", "ws") + "/ws"

    suspend fun get(path: String): JsonObject = send(request(path).GET())

    /**
     * The JsonObject is sent as its serialized text. The reply goes through the same send path as
     * get.
     */
    suspend fun post(path: String, body: JsonObject): JsonObject =
        send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())))

    /** The server's clock, in epoch milliseconds. */
    suspend fun serverTimeMillis(): Long = get("api/time").getValue("serverTimeMillis").jsonPrimitive.long

    /**
     * Streams [url] (absolute or relative to the server) into [target], reporting progress 0..1
     * when the length is known.
     */
    suspend fun download(url: String, target: File, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        // Taking the body as an InputStream lets the file be copied in 16 KiB chunks instead of
        // being held in memory. await suspends without blocking the thread.
        val response = client.sendAsync(request(url).GET().build(), HttpResponse.BodyHandlers.ofInputStream()).await()
        // The status is checked before target is opened, so a refused download never creates or
        // truncates the file.
        if (response.statusCode() !in 200..299) throw ServerException(response.statusCode(), "下载失败（HTTP ${response.statusCode()}）")
        // This is -1 when the server sends no Content-Length, and then no progress is reported at
        // all.
        val total = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
        response.body().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                var done = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // For example, with total 100000, three full reads give done 49152 and report
                    // 0.49152.
                    if (total > 0) onProgress(done.toFloat() / total)
                }
            }
        }
    }

    private fun request(path: String): HttpRequest.Builder {
        // The trailing slash makes resolve append path below the base instead of replacing the
        // base's last segment. An absolute url resolves to itself.
        val uri = URI.create(baseUrl + "/").resolve(path)
        return HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15)).apply {
            // The token is read when each request is built. @Volatile makes a token set on another
            // thread visible here.
            token?.let { header("Authorization", "Bearer $it") }
        }
    }

    private suspend fun send(builder: HttpRequest.Builder): JsonObject {
        // The whole body is read as a string before the status is checked, so error responses can
        // still supply a message.
        val response = client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).await()
        // A body that doesn't parse as a JSON object becomes an empty object instead of throwing.
        // A 2xx reply with such a body returns that empty object.
        val json = runCatching { Json.parseToJsonElement(response.body()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        if (response.statusCode() !in 200..299) {
            // The server's own "message" field is preferred; otherwise a generic text naming the
            // status code is used.
            val message = json["message"]?.jsonPrimitive?.content ?: "服务器错误（HTTP ${response.statusCode()}）"
            throw ServerException(response.statusCode(), message)
        }
        return json
    }
}
