/*
 * Stands in for the Play-Go server for local runs and tests; it is not the real server. It does the
 * work of each endpoint the client calls, in memory only.
 * Start: mvn -q test-compile exec:java -Dexec.args="--port=8787 --skew-ms=0 --latest-version=1.0.0"
 */
package com.tortenex.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun main(args: Array<String>) {
    fun arg(name: String) = args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')
    val server = StandInServer(arg("skew-ms")?.toLong() ?: 0L, arg("latest-version") ?: "1.0.0")
    val port = server.start(arg("port")?.toInt() ?: 8787)
    println("Play-Go 服务端替身已启动：http://localhost:$port")
    Thread.currentThread().join()
}

/** The server stand-in: [skewMillis] is added to its clock, [latestVersion] is the client update it offers. */
class StandInServer(private val skewMillis: Long = 0L, private val latestVersion: String = "1.0.0") {
    private class User(val id: String, val name: String, val password: String, val createdAt: Long)
    private class Invitation(val id: String, val from: String, val to: String, val roomId: String)
    private class Client(val user: User, val session: WebSocketServerSession) {
        val subscriptions = ConcurrentHashMap<String, String>() // id → destination
    }

    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val invitations = ConcurrentHashMap<String, Invitation>()
    private val rooms = ConcurrentHashMap<String, MutableSet<String>>()
    private val clients = CopyOnWriteArrayList<Client>()
    private var server: EmbeddedServer<*, *>? = null

    /** Starts serving on [port] (0: any free one) and returns the port really bound. */
    fun start(port: Int = 0): Int {
        val started = embeddedServer(CIO, port = port) {
            install(WebSockets)
            routing {
                post("/api/auth/login") {
                    val body = parse(call.receiveText())
                    val name = body.text("username")
                    val password = body.text("password")
                    if (name.isNullOrBlank() || password.isNullOrEmpty()) {
                        return@post call.error(HttpStatusCode.BadRequest, "请输入用户名和密码")
                    }
                    // The first sign-in creates the user.
                    val user = users.computeIfAbsent(name) {
                        User(UUID.randomUUID().toString(), name, password, System.currentTimeMillis())
                    }
                    if (user.password != password) return@post call.error(HttpStatusCode.Unauthorized, "用户名或密码错误")
                    val token = UUID.randomUUID().toString()
                    tokens[token] = user
                    call.json(obj("token" to token))
                }
                get("/api/profile") {
                    val user = userOf(call.request.header("Authorization"))
                        ?: return@get call.error(HttpStatusCode.Unauthorized, "登录已失效，请重新登录")
                    val profile = obj(
                        "userId" to user.id,
                        "username" to user.name,
                        "nickname" to user.name,
                        "avatarBase64" to null,
                        "updatedAt" to user.createdAt,
                    )
                    call.json(profile)
                }
                get("/api/users/{id}/avatar") {
                    val user = users.values.find { it.id == call.parameters["id"] }
                        ?: return@get call.error(HttpStatusCode.NotFound, "用户不存在")
                    call.json(obj("avatarBase64" to avatarPng(user.name)))
                }
                get("/api/time") {
                    call.json(obj("serverTimeMillis" to System.currentTimeMillis() + skewMillis))
                }
                get("/api/client/latest") {
                    call.json(obj("version" to latestVersion, "downloadUrl" to "/downloads/play-go-installer.sh"))
                }
                get("/downloads/play-go-installer.sh") {
                    val script = "#!/bin/sh\necho \"Play-Go 安装程序替身已运行（$latestVersion）：\$0\"\n"
                    call.respondText(script, ContentType.parse("application/x-sh"))
                }
                post("/admin/invitations") {
                    val body = parse(call.receiveText())
                    val (from, to, roomId) = listOf("from", "to", "roomId").map {
                        body.text(it) ?: return@post call.error(HttpStatusCode.BadRequest, "缺少 $it")
                    }
                    val invitation = Invitation(UUID.randomUUID().toString(), from, to, roomId)
                    invitations[invitation.id] = invitation
                    // The inviter is in the room it invites to.
                    members(roomId) += from
                    push(to, obj("type" to "invitation", "id" to invitation.id, "roomId" to roomId, "from" to from))
                    call.json(obj("id" to invitation.id))
                }
                webSocket("/ws") { serveStomp() }
            }
        }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(0, 1_000)
        server = null
    }

    /** STOMP 1.2 over one WebSocket: frames end at NUL and may share or span messages. */
    private suspend fun WebSocketServerSession.serveStomp() {
        var client: Client? = null
        val buffer = StringBuilder()
        try {
            for (message in incoming) {
                if (message !is Frame.Text) continue
                buffer.append(message.readText())
                while (true) {
                    // The body ends at the first NUL, and content-length is ignored. STOMP 1.2
                    // uses content-length so that a body may contain NUL.
                    val end = buffer.indexOf("\u0000").takeIf { it >= 0 } ?: break
                    val raw = buffer.substring(0, end).trimStart('\r', '\n')
                    buffer.delete(0, end + 1)
                    if (raw.isEmpty()) continue // heart-beat
                    val head = raw.substringBefore("\n\n").lines().map { it.trimEnd('\r') }
                    // A repeated header keeps its last value here, while STOMP 1.2 uses the first.
                    // Header escapes such as \c and \n are not decoded.
                    val headers = head.drop(1).associate { it.substringBefore(':') to it.substringAfter(':', "") }
                    val body = raw.substringAfter("\n\n", "")
                    val command = head.first()
                    // Only CONNECT opens a session here. STOMP 1.2 also lets a client open with a
                    // STOMP frame, which this stub answers with ERROR and a close.
                    if (command == "CONNECT" || client == null) {
                        // Anything before CONNECT is refused like a bad token.
                        val user = userOf(headers["Authorization"]).takeIf { command == "CONNECT" }
                        if (user == null) {
                            sendFrame("ERROR", mapOf("message" to "登录已失效，请重新登录"))
                            close()
                            return
                        }
                        client = Client(user, this).also(clients::add)
                        sendFrame("CONNECTED", mapOf("version" to "1.2"))
                        continue
                    }
                    // UNSUBSCRIBE is ignored, so a subscription keeps receiving messages until the
                    // socket closes. In STOMP 1.2 the server stops sending for that id.
                    when (command) {
                        "SUBSCRIBE" -> client.subscriptions[headers["id"].orEmpty()] = headers["destination"].orEmpty()
                        "SEND" -> answer(client.user, headers["destination"].orEmpty(), body)
                    }
                    headers["receipt"]?.let { sendFrame("RECEIPT", mapOf("receipt-id" to it)) }
                    if (command == "DISCONNECT") {
                        close()
                        return
                    }
                }
            }
        } finally {
            clients.remove(client)
        }
    }

    /** Accept or decline of an invitation; each is answered once, only by its invitee. */
    private suspend fun answer(user: User, destination: String, body: String) {
        val accept = destination == "/app/invitations/accept"
        if (!accept && destination != "/app/invitations/decline") return
        val json = parse(body)
        val inviteId = json.text("inviteId").orEmpty()
        val invitation = invitations[inviteId]?.takeIf { it.to == user.name && invitations.remove(inviteId, it) }
        if (invitation == null) return push(user.name, event("feedback", json.text("roomId").orEmpty(), "邀请已失效"))
        val roomId = invitation.roomId
        if (!accept) return push(user.name, event("feedback", roomId, "已拒绝 ${invitation.from} 的邀请"))
        push(user.name, event("feedback", roomId, "已加入房间 $roomId"))
        members(roomId).apply { add(user.name) }.forEach { push(it, event("status", roomId, "${user.name} 加入了房间")) }
    }

    private fun members(roomId: String) = rooms.computeIfAbsent(roomId) { ConcurrentHashMap.newKeySet() }

    private fun event(type: String, roomId: String, message: String) = obj("type" to type, "roomId" to roomId, "message" to message)

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(
        fields.associate { (name, value) ->
            name to when (value) {
                null -> JsonNull
                is Number -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    /** MESSAGE to each of the user's subscriptions of their invitation queue. */
    private suspend fun push(userName: String, payload: JsonObject) {
        for (client in clients.filter { it.user.name == userName }) {
            for ((id, destination) in client.subscriptions) {
                if (destination != "/user/queue/invitations") continue
                val headers = mapOf("destination" to destination, "subscription" to id, "message-id" to UUID.randomUUID().toString())
                val json = headers + ("content-type" to "application/json")
                runCatching { client.session.sendFrame("MESSAGE", json, payload.toString()) }
            }
        }
    }

    private suspend fun WebSocketServerSession.sendFrame(command: String, headers: Map<String, String>, body: String = "") {
        send(Frame.Text(command + "\n" + headers.entries.joinToString("") { "${it.key}:${it.value}\n" } + "\n" + body + "\u0000"))
    }

    private fun userOf(authorization: String?) = authorization?.removePrefix("Bearer ")?.trim()?.let(tokens::get)

    private fun avatarPng(name: String): String {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((name.hashCode() and 0xFFFF) / 65536f, 0.55f, 0.85f)
        graphics.fillOval(0, 0, 64, 64)
        graphics.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
        return Base64.getEncoder().encodeToString(png.toByteArray())
    }

    private fun parse(text: String) = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))

    private fun JsonObject.text(name: String) = this[name]?.jsonPrimitive?.contentOrNull

    private suspend fun ApplicationCall.json(body: JsonObject, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.error(status: HttpStatusCode, message: String) =
        json(obj("message" to message), status)
}
