/*
 * Runs the STOMP handshake, subscriptions and sends over a JDK WebSocket. connect replaces any
 * current Connection and opens the socket with that Connection as its listener. It then sends
 * CONNECT and suspends until a CONNECTED frame arrives or the connection fails. subscribe and send
 * go through the current connection. Replies arrive in the listener callbacks, which split
 * messages into frames and complete the deferreds and handlers keyed by subscription id. Every
 * state change passes through setState, which ignores a Connection that is no longer current.
 */
package com.tortenex.client.data.websocket

import com.tortenex.client.data.remote.ServerApi
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.future.await

/**
 * One STOMP 1.2 session with the server over the JDK's WebSocket. Each connect opens a new
 * [Connection]; events of a replaced one no longer touch the state.
 */
class StompSessionManager(private val api: ServerApi) {
    private val sessionStateFlow = MutableStateFlow(SessionState.IDLE)
    /**
     * This is decided once from the URL scheme. With wss, the state passes through ENCRYPTING when
     * the socket opens.
     */
    private val isEncryptedFlow = MutableStateFlow(api.webSocketUrl.startsWith("wss"))
    private val client = HttpClient.newHttpClient()
    /**
     * It is shared by all connections, so subscription ids never repeat within one manager.
     */
    private val nextId = AtomicInteger()

    /**
     * Read on the WebSocket listener threads in setState; written by connect and disconnect.
     */
    @Volatile
    private var connection: Connection? = null

    val sessionState: StateFlow<SessionState> get() = sessionStateFlow
    val isEncrypted: StateFlow<Boolean> get() = isEncryptedFlow

    suspend fun connect(token: String): Boolean {
        // Queues a close on the old socket. Once connection points to the new one, the old one's
        // callbacks no longer change state.
        connection?.close()
        val current = Connection()
        connection = current
        sessionStateFlow.value = SessionState.CONNECTING
        val uri = URI.create(api.webSocketUrl)
        try {
            // The socket is stored only after the handshake; until then sendFrame finds it null
            // and sends nothing.
            current.socket = client.newWebSocketBuilder().buildAsync(uri, current).await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Sets ERROR and completes connected with false, so nothing is left waiting on it.
            current.failed()
            return false
        }
        // The token travels in the CONNECT frame's Authorization header, not on the HTTP upgrade.
        current.sendFrame("CONNECT", mapOf("accept-version" to "1.2", "host" to uri.host, "Authorization" to "Bearer $token"))
        // This is true on a CONNECTED frame and false on an ERROR frame, an error or a close.
        return current.connected.await()
    }

    /** True once the server has receipted the subscription. */
    suspend fun subscribe(destination: String, onMessage: (String) -> Unit): Boolean {
        val current = connection ?: return false
        // The same id serves as the receipt id, so the RECEIPT frame finds the deferred under this
        // key.
        val id = "sub-${nextId.incrementAndGet()}"
        val receipt = CompletableDeferred<Boolean>()
        // Both are registered before the frame is sent, so an early RECEIPT or MESSAGE finds them.
        current.receipts[id] = receipt
        current.handlers[id] = onMessage
        current.sendFrame("SUBSCRIBE", mapOf("id" to id, "destination" to destination, "receipt" to id))
        // Suspends until a RECEIPT arrives, or returns false if the connection ends first.
        val ok = receipt.await()
        if (ok) current.setState(SessionState.SUBSCRIBED) else current.handlers.remove(id)
        return ok
    }

    fun send(destination: String, body: String) {
        // Nothing is sent while there is no connection or its socket isn't open yet.
        connection?.sendFrame("SEND", mapOf("destination" to destination, "content-type" to "application/json"), body)
    }

    fun disconnect() {
        val current = connection ?: return
        // DISCONNECT and the close are both chained behind earlier sends, so they go out in that
        // order.
        current.sendFrame("DISCONNECT", emptyMap())
        current.close()
        // connection is cleared before the state is set, so the closing Connection's onClose can
        // no longer change state through setState.
        connection = null
        sessionStateFlow.value = SessionState.DISCONNECTED
    }

    private inner class Connection : WebSocket.Listener {
        val connected = CompletableDeferred<Boolean>()
        val receipts = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
        /**
         * Message handlers by subscription id, looked up from each MESSAGE frame's subscription
         * header.
         */
        val handlers = ConcurrentHashMap<String, (String) -> Unit>()

        @Volatile
        var socket: WebSocket? = null
        /**
         * Holds the parts of a WebSocket message, plus any frame cut off at the end of a message.
         */
        private val buffer = StringBuilder()

        // The JDK WebSocket allows one outstanding send, so frames are chained.
        private var lastSend: CompletableFuture<*> = CompletableFuture.completedFuture(null)

        fun setState(state: SessionState) {
            // This identity check ignores events from a Connection that connect or disconnect has
            // already replaced.
            if (connection === this) sessionStateFlow.value = state
        }

        fun sendFrame(command: String, headers: Map<String, String>, body: String = "") {
            // The frame is laid out as the command line, one name:value line per header, a blank
            // line, the body and a NUL terminator.
            val text = buildString {
                append(command).append('\n')
                headers.forEach { (name, value) -> append(name).append(':').append(value).append('\n') }
                append('\n').append(body).append('\u0000')
            }
            synchronized(this) {
                val ws = socket ?: return
                // handle swallows an earlier failure, so one failed send doesn't block later
                // frames. thenCompose starts this send only after the previous one has finished.
                lastSend = lastSend.handle { _, _ -> }.thenCompose { ws.sendText(text, true) }
            }
        }

        fun close() {
            synchronized(this) {
                val ws = socket ?: return
                // The close frame is queued behind any pending sends, so they go out first.
                lastSend = lastSend.handle { _, _ -> }.thenCompose { ws.sendClose(WebSocket.NORMAL_CLOSURE, "") }
            }
        }

        fun failed() {
            setState(SessionState.ERROR)
            ended()
        }

        /**
         * complete affects only deferreds still waiting; those already completed keep their value.
         */
        private fun ended() {
            connected.complete(false)
            receipts.values.forEach { it.complete(false) }
        }

        override fun onOpen(webSocket: WebSocket) {
            if (isEncryptedFlow.value) setState(SessionState.ENCRYPTING)
            // Messages are requested one at a time; onText requests the next after handling each.
            webSocket.request(1)
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            buffer.append(data)
            // Frames are cut only on a message's last part; earlier parts just accumulate.
            if (last) {
                // Everything up to each NUL is one frame; a partial frame waits for the next message.
                var end = buffer.indexOf("\u0000")
                // For example, a buffer holding A, NUL, B, NUL, C yields frames A and B and keeps
                // C.
                while (end >= 0) {
                    onFrame(buffer.substring(0, end))
                    buffer.delete(0, end + 1)
                    end = buffer.indexOf("\u0000")
                }
            }
            // Without this request, the listener would get no further messages.
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            // Leaves ERROR visible when a failure led to the close.
            if (sessionStateFlow.value != SessionState.ERROR) setState(SessionState.DISCONNECTED)
            ended()
            return null
        }

        /**
         * Marks the session as ERROR and completes every pending await with false.
         */
        override fun onError(webSocket: WebSocket, error: Throwable) = failed()

        private fun onFrame(raw: String) {
            // Leading line breaks are heart-beats or line endings left over from the previous
            // frame.
            val frame = raw.trimStart('\r', '\n')
            if (frame.isEmpty()) return // heart-beat
            // The first blank line, whether LF or CRLF, separates the headers from the body.
            val headEnd = Regex("\r?\n\r?\n").find(frame)
            val head = (headEnd?.let { frame.substring(0, it.range.first) } ?: frame).lines().map { it.trimEnd('\r') }
            val body = headEnd?.let { frame.substring(it.range.last + 1) }.orEmpty()
            // The value is everything after the first colon, so values may contain colons. A line
            // without a colon gets an empty value.
            val headers = head.drop(1).associate { it.substringBefore(':') to it.substringAfter(':', "") }
            // The first line is the command; unknown commands are ignored.
            when (head.first()) {
                "CONNECTED" -> {
                    setState(SessionState.CONNECTED)
                    connected.complete(true)
                }
                "RECEIPT" -> headers["receipt-id"]?.let { receipts.remove(it)?.complete(true) }
                "MESSAGE" -> headers["subscription"]?.let { handlers[it] }?.invoke(body)
                "ERROR" -> {
                    println("警告：STOMP 会话出错：${headers["message"] ?: body}")
                    // failed runs before close, so the state is already ERROR and the later
                    // onClose keeps it.
                    failed()
                    close()
                }
            }
        }
    }
}
