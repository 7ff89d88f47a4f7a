/*
 * Opens encrypted call media streams to a peer as OkHttp WebSockets through an internet relay. A
 * route is offered only when the relay is configured, the peer is an authorized friend advertising
 * "call-v1" with a friend permit, and the device has an internet-capable network. open uploads the
 * permit, builds an authenticated WebSocket request and suspends until the inner listener reports
 * the socket open or the timeout expires. Each listener is both the OkHttp callback and the call
 * socket returned to callers, and sits in a shared set so the factory's close can retire every
 * live socket. Each listener's own closed flag makes its close, retire and finish paths run their
 * teardown once.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.raldera.nearby.call.InternetCallSocket
import com.raldera.nearby.call.InternetCallSocketFactory
import com.raldera.nearby.call.InternetCallSocketOpenException
import com.raldera.nearby.call.InternetCallSocketRequest
import com.raldera.nearby.call.WebSocketCallMediaEngine.Companion.MAX_BINARY_FRAME_BYTES
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class RelayCallSocketFactory(
    context: Context,
    private val repository: OffgridRepository,
    private val relayCoordinator: RelayCoordinator,
    private val relayClient: RelayClient,
    private val diagnostics: DiagnosticsManager,
    private val httpClient: OkHttpClient = defaultRelayCallHttpClient(),
) : InternetCallSocketFactory {
    private val connectivity = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)!!
    /**
     * Holds listeners from registration in open until close, retire or finish removes them; the
     * factory's close iterates a copy of this set.
     */
    private val activeSockets = ConcurrentHashMap.newKeySet<SocketListener>()
    /**
     * Set once by close; afterwards isAvailable reports false and open refuses to start.
     */
    private val closed = AtomicBoolean(false)

    override fun isAvailable(peerId: String): Boolean {
        if (closed.get() || !relayClient.isConfigured) return false
        // A peer id missing from the current snapshot yields false rather than an exception.
        val peer = repository.snapshot.value.peers.firstOrNull { it.deviceId == peerId } ?: return false
        return repository.isFriendAuthorized(peerId) &&
            peer.capabilities.contains("call-v1") &&
            relayCoordinator.friendPermitFor(peerId) != null &&
            hasInternetNetwork()
    }

    override suspend fun open(request: InternetCallSocketRequest): InternetCallSocket {
        require(isAvailable(request.peerId)) { "Internet call route is unavailable" }
        // Parsed only to validate: a malformed callId throws IllegalArgumentException before any
        // network work, since the id is placed in the URL path.
        UUID.fromString(request.callId)
        val permit = requireNotNull(relayCoordinator.friendPermitFor(request.peerId))
        relayClient.putPermit(permit)
        val path = "/v1/calls/${request.callId}/media"
        val query = "?peerId=${request.peerId}&permitId=${permit.permitId}"
        // Headers are computed over the method and path only, without the query string appended
        // below.
        val headers = relayClient.protectedHeaders("GET", path)
        val protocolRequest = Request.Builder()
            .url(relayClient.webSocketUrl(path + query))
            .apply { headers.forEach { (name, value) -> header(name, value) } }
            .header("X-Offgrid-Call-Codec", request.codec)
            .build()
        val listener = SocketListener(request.callId, request.peerId)
        // Closed is checked before and after registering because close may run in between; its
        // retire pass could then miss this listener, so the second check tears it down here.
        if (closed.get() || !activeSockets.add(listener)) {
            throw IllegalStateException("Internet relay was reconfigured")
        }
        if (closed.get()) {
            listener.close()
            throw IllegalStateException("Internet relay was reconfigured")
        }
        // newWebSocket returns immediately and connects asynchronously, so callbacks may arrive
        // before bind runs.
        val webSocket = httpClient.newWebSocket(protocolRequest, listener)
        listener.bind(webSocket)
        try {
            // Suspends up to 12 s; close, retire or finish complete this deferred exceptionally,
            // which surfaces here as the thrown error.
            withTimeout(OPEN_TIMEOUT_MILLIS) { listener.opened.await() }
        } catch (error: Exception) {
            // Timeout, failure or coroutine cancellation cancels the socket and unregisters the
            // listener before the error is rethrown; listener.close is a no-op if finish already
            // ran.
            webSocket.cancel()
            listener.close()
            throw error
        }
        return listener
    }

    /**
     * Retired sockets are cancelled abruptly rather than closed with a close frame.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        relayClient.close()
        activeSockets.toList().forEach(SocketListener::retire)
    }

    private fun hasInternetNetwork(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private inner class SocketListener(
        private val callId: String,
        private val peerId: String,
    ) : WebSocketListener(), InternetCallSocket {
        /**
         * Volatile because it is written by bind on the caller's thread and by onOpen on an OkHttp
         * thread, then read by sendBinary.
         */
        @Volatile private var socket: WebSocket? = null
        val opened = CompletableDeferred<Unit>()
        /**
         * DROP_OLDEST keeps trySend from suspending the OkHttp reader: with 16 frames queued, a
         * 17th discards the oldest.
         */
        private val incoming = Channel<ByteArray>(
            capacity = INCOMING_FRAME_CAPACITY,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        private val closed = AtomicBoolean(false)

        fun bind(value: WebSocket) {
            if (closed.get()) {
                value.cancel()
            } else {
                socket = value
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket that opens after the listener was closed is shut down gracefully instead of
            // being used.
            if (closed.get()) {
                webSocket.close(CLOSE_NORMAL, "relay reconfigured")
                return
            }
            socket = webSocket
            opened.complete(Unit)
            diagnostics.record(
                category = DiagnosticCategory.Relay,
                code = "relay_call_media_open",
                message = "Encrypted internet call media connected",
                peerId = peerId,
                packetId = callId,
            )
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Empty frames are ignored silently; an oversized frame closes the socket with 1008
            // even after close.
            if (!closed.get() && bytes.size in 1..MAX_BINARY_FRAME_BYTES) {
                // When the buffer is full, the oldest queued frame is dropped.
                incoming.trySend(bytes.toByteArray())
            } else if (bytes.size > MAX_BINARY_FRAME_BYTES) {
                webSocket.close(CLOSE_POLICY_VIOLATION, "frame too large")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.close(CLOSE_UNSUPPORTED_DATA, "binary frames required")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Completes the closing handshake by echoing the peer's code, with the reason cut to
            // 100 characters.
            webSocket.close(code, reason.take(100))
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A clean close closes the channel without a cause, so receiveBinary returns null once
            // buffered frames are drained.
            finish(null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The HTTP status is passed when a response exists, such as a rejected handshake, and
            // null otherwise.
            finish(InternetCallSocketOpenException(response?.code, t))
        }

        override suspend fun sendBinary(frame: ByteArray): Boolean {
            // False means the frame was rejected: listener closed, size outside range, socket not
            // yet bound, or send refused by OkHttp.
            if (closed.get() || frame.size !in 1..MAX_BINARY_FRAME_BYTES) {
                return false
            }
            return socket?.send(frame.toByteString()) ?: false
        }

        /**
         * Returns null after the channel closes, whether normally or with an error, once queued
         * frames are consumed.
         */
        override suspend fun receiveBinary(): ByteArray? = incoming.receiveCatching().getOrNull()

        override fun close() {
            // Setting the flag here makes later onClosed or onFailure skip finish, so no closed
            // diagnostic is recorded for a local close.
            if (!closed.compareAndSet(false, true)) return
            activeSockets.remove(this)
            incoming.close()
            socket?.close(CLOSE_NORMAL, "call ended")
            if (!opened.isCompleted) {
                opened.completeExceptionally(IllegalStateException("Call media socket closed"))
            }
        }

        /**
         * Used by the factory's close; cancels instead of sending a close frame.
         */
        fun retire() {
            if (!closed.compareAndSet(false, true)) return
            activeSockets.remove(this)
            incoming.close()
            socket?.cancel()
            if (!opened.isCompleted) {
                opened.completeExceptionally(IllegalStateException("Internet relay was reconfigured"))
            }
        }

        /**
         * Runs only for remote closure or transport failure; the diagnostic records just the
         * error's class name.
         */
        private fun finish(error: Throwable?) {
            if (!closed.compareAndSet(false, true)) return
            activeSockets.remove(this)
            incoming.close(error)
            if (!opened.isCompleted) {
                opened.completeExceptionally(error ?: IllegalStateException("Call media socket closed"))
            }
            diagnostics.record(
                category = DiagnosticCategory.Relay,
                code = if (error == null) "relay_call_media_closed" else "relay_call_media_failed",
                message = if (error == null) {
                    "Encrypted internet call media closed"
                } else {
                    "Encrypted internet call media failed"
                },
                severity = if (error == null) DiagnosticSeverity.Info else DiagnosticSeverity.Warning,
                peerId = peerId,
                packetId = callId,
                details = error?.let { mapOf("error" to it.javaClass.simpleName) }.orEmpty(),
            )
        }
    }

    private companion object {
        const val OPEN_TIMEOUT_MILLIS = 12_000L
        const val INCOMING_FRAME_CAPACITY = 16
        const val CLOSE_NORMAL = 1000
        const val CLOSE_UNSUPPORTED_DATA = 1003
        const val CLOSE_POLICY_VIOLATION = 1008
    }
}

/**
 * Redirects are disabled and a ping every 15 s keeps the long-lived media socket checked for
 * liveness.
 */
fun defaultRelayCallHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .pingInterval(Duration.ofSeconds(15))
    .build()
