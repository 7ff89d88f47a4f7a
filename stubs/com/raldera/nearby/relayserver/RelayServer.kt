// Stand-in for the internet relay server, which can't be had here: a small working relay on
// loopback that speaks what the app's RelayClient speaks. It checks the auth challenge and the DPoP
// proof of each request, stores signed permits and honours revocations, accepts envelopes only
// under an active permit of the recipient within its size and daily quota, keeps a mailbox per
// device with strictly rising sequences and long poll, deletes an entry on custody
// acknowledgement, stores blobs, keeps push endpoints with their sequence, and pairs the two call
// media WebSockets of one call. State is in memory. Not app code; see the README ("Internet relay").
package com.raldera.nearby.relayserver

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the relay on loopback TLS, by default on port 8443, writes its trust store to the file
 * given by --trust-store, then joins the main thread forever; the pool's threads are daemons, so
 * this join is what keeps the process alive. Each accepted connection gets its own pooled thread,
 * which reads HTTP/1.1 requests in a loop, routes them by method and path, and turns
 * HttpStatusException, IllegalArgumentException (400) and most other exceptions (500) into JSON
 * error bodies. All the shared maps and the sequence counter are guarded by one ReentrantLock, and
 * signalling its condition wakes long-polling mailbox reads when an envelope is stored; waiting
 * call sockets are guarded by their own monitor instead. A WebSocket upgrade request hands the
 * connection over to call media forwarding, and that connection's HTTP loop ends there.
 */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8443
    val trustStore = File(args.indexOf("--trust-store").takeIf { it >= 0 }?.let { args[it + 1] } ?: "relay-truststore.p12")
    val server = RelayServer(port).start()
    server.tls.writeTrustStore(trustStore)
    println("Relay server stand-in listening on ${server.publicBaseUrl}")
    println("Trust store (PKCS12, password ${RelayTls.TRUST_STORE_PASSWORD}): ${trustStore.absolutePath}")
    Thread.currentThread().join()
}

class RelayServer(port: Int = 0, val tls: RelayTls = RelayTls.create()) : AutoCloseable {
    private val socket: ServerSocket = (tls.sslContext.serverSocketFactory
        .createServerSocket(port, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket)
    val publicBaseUrl = "https://localhost:${socket.localPort}"
    private val threads = Executors.newCachedThreadPool { runnable -> Thread(runnable, "relay-server").apply { isDaemon = true } }
    private val random = SecureRandom()
    private val lock = ReentrantLock()
    private val mailboxChanged = lock.newCondition()
    private val challenges = HashMap<String, Pair<ByteArray, Long>>()
    private val sessions = HashMap<String, Session>()
    private val usedProofs = HashMap<String, Long>()
    private val permits = HashMap<String, Permit>()
    private val revokedPermits = HashSet<String>()
    private val deliveries = HashMap<String, MutableList<Long>>()
    private val mailboxes = HashMap<String, java.util.TreeMap<Long, Entry>>()
    private val uploads = HashMap<String, Long>()
    private val blobs = HashMap<String, ByteArray>()
    private val pushEndpoints = HashMap<String, PushEndpoint>()
    private val waitingCalls = HashMap<String, CallSocket>()
    private val connections = java.util.Collections.synchronizedSet(HashSet<Socket>())
    private var sequence = 0L

    fun start(): RelayServer = apply {
        threads.execute {
            while (!socket.isClosed) {
                val connection = runCatching { socket.accept() }.getOrNull() ?: continue
                threads.execute {
                    try {
                        serve(connection)
                    } finally {
                        connections -= connection
                    }
                }
            }
        }
    }

    override fun close() {
        socket.close()
        synchronized(connections) { connections.forEach { runCatching { it.close() } } }
        threads.shutdownNow()
    }

    private fun serve(connection: Socket) = connection.use {
        connections += connection
        val input = BufferedInputStream(connection.getInputStream())
        val output = BufferedOutputStream(connection.getOutputStream())
        while (true) {
            val request = try {
                Http1.readRequest(input) ?: return
            } catch (error: HttpStatusException) {
                Http1.writeResponse(output, errorResponse(error.status, error.message), close = true)
                return
            } catch (_: Exception) {
                return
            }
            val response = try {
                if (request.header("upgrade").equals("websocket", ignoreCase = true)) {
                    openCallMedia(request, WebSocketPeer(input, output), output)
                    return
                }
                route(request)
            } catch (error: HttpStatusException) {
                errorResponse(error.status, error.message)
            } catch (error: IllegalArgumentException) {
                errorResponse(400, error.message)
            } catch (error: Exception) {
                if (socket.isClosed) return
                errorResponse(500, error.javaClass.simpleName)
            }
            val close = request.header("connection").equals("close", ignoreCase = true)
            Http1.writeResponse(output, response, close)
            if (close) return
        }
    }

    private fun route(request: HttpRequest): HttpResponse {
        val segments = request.path.trim('/').split('/')
        val method = request.method
        return when {
            method == "POST" && request.path == "/v1/auth/challenge" -> challenge()
            method == "POST" && request.path == "/v1/auth/token" -> token(JSONObject(request.body.decodeToString()))
            method == "PUT" && segments.size == 3 && segments[1] == "permits" -> putPermit(request, segments[2])
            method == "PUT" && segments.size == 3 && segments[1] == "revocations" -> putRevocation(request, segments[2])
            method == "POST" && segments.size == 4 && segments[1] == "mailboxes" && segments[3] == "envelopes" ->
                uploadEnvelope(request, segments[2])
            method == "PUT" && segments.size == 6 && segments[1] == "mailboxes" && segments[3] == "blobs" ->
                uploadBlob(request, segments[2], segments[4], segments[5])
            method == "GET" && request.path == "/v1/mailbox" -> mailbox(request)
            method == "POST" && request.path == "/v1/mailbox/custody" -> custody(request)
            method == "GET" && segments.size == 5 && segments[1] == "mailbox" && segments[2] == "blobs" ->
                downloadBlob(request, segments[3], segments[4])
            method == "PUT" && request.path == "/v1/push-endpoint" -> putPushEndpoint(request)
            method == "DELETE" && request.path == "/v1/push-endpoint" -> deletePushEndpoint(request)
            else -> throw HttpStatusException(404, "No such endpoint")
        }
    }

    // Auth: a one-time challenge, signed with the identity key over the relay's public URL, gives a
    // DPoP-bound access token; each later request carries a fresh proof signed by the same key.

    private fun challenge(): HttpResponse = lock.withLock {
        val id = UUID.randomUUID().toString()
        val nonce = ByteArray(32).also(random::nextBytes)
        challenges[id] = nonce to System.currentTimeMillis() + CHALLENGE_LIFETIME_MILLIS
        json(JSONObject().put("challengeId", id).put("nonce", b64(nonce)))
    }

    private fun token(body: JSONObject): HttpResponse {
        val challengeId = body.getString("challengeId")
        val (nonce, expiresAt) = lock.withLock { challenges.remove(challengeId) }
            ?: throw HttpStatusException(401, "Unknown challenge")
        if (expiresAt < System.currentTimeMillis()) throw HttpStatusException(401, "Challenge expired")
        val publicKeyText = body.getString("publicKey")
        val publicKey = decodePublicKey(publicKeyText)
        val deviceId = body.getString("deviceId")
        if (deviceIdOf(publicKeyText) != deviceId) throw HttpStatusException(401, "Device id does not match key")
        val jwk = body.getJSONObject("jwk")
        if (!jwkMatches(jwk, publicKey)) throw HttpStatusException(401, "JWK does not match key")
        val signed = lengthPrefixed(
            AUTH_DOMAIN,
            challengeId.toByteArray(),
            nonce,
            deviceId.toByteArray(),
            publicBaseUrl.toByteArray(),
        )
        if (!verifyDer(publicKey, signed, body.getString("signature"))) {
            throw HttpStatusException(401, "Challenge signature is invalid")
        }
        val token = b64(ByteArray(32).also(random::nextBytes))
        lock.withLock { sessions[token] = Session(deviceId, publicKey, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS) }
        return json(JSONObject().put("accessToken", token).put("tokenType", "DPoP").put("expiresIn", TOKEN_LIFETIME_MILLIS / 1000))
    }

    private fun authenticate(request: HttpRequest): String {
        val authorization = request.header("authorization").orEmpty()
        if (!authorization.startsWith("DPoP ")) throw unauthorized("DPoP access token required")
        val token = authorization.removePrefix("DPoP ").trim()
        val session = lock.withLock { sessions[token] }?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw unauthorized("Unknown or expired access token")
        val proof = request.header("dpop") ?: throw unauthorized("DPoP proof required")
        val parts = proof.split('.')
        if (parts.size != 3) throw unauthorized("Malformed DPoP proof")
        val header = JSONObject(unb64(parts[0]).decodeToString())
        val payload = JSONObject(unb64(parts[1]).decodeToString())
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format")
        verifier.initVerify(session.publicKey)
        verifier.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        val nowSeconds = System.currentTimeMillis() / 1000
        val valid = header.optString("typ") == "dpop+jwt" && header.optString("alg") == "ES256" &&
            jwkMatches(header.getJSONObject("jwk"), session.publicKey) &&
            runCatching { verifier.verify(unb64(parts[2])) }.getOrDefault(false) &&
            payload.optString("htm") == request.method &&
            payload.optString("htu") == publicBaseUrl + request.path &&
            kotlin.math.abs(nowSeconds - payload.optLong("iat")) <= PROOF_SKEW_SECONDS &&
            payload.optString("ath") == b64(sha256(token.toByteArray(Charsets.US_ASCII)))
        if (!valid) throw unauthorized("DPoP proof is invalid")
        val fresh = lock.withLock {
            usedProofs.values.removeIf { it < nowSeconds - 2 * PROOF_SKEW_SECONDS }
            usedProofs.putIfAbsent(payload.getString("jti"), nowSeconds) == null
        }
        if (!fresh) throw unauthorized("DPoP proof was replayed")
        return session.deviceId
    }

    // Permits and revocations: accepted when their issuer's signature holds; stored by permit id.

    private fun putPermit(request: HttpRequest, permitId: String): HttpResponse {
        authenticate(request)
        val permit = Permit.parse(JSONObject(request.body.decodeToString()))
        if (permit.permitId != permitId) throw HttpStatusException(400, "Permit id does not match the path")
        val active = lock.withLock {
            if (permit.permitId !in revokedPermits) permits[permit.permitId] = permit
            isActive(permit)
        }
        return json(JSONObject().put("stored", true).put("active", active))
    }

    private fun putRevocation(request: HttpRequest, permitId: String): HttpResponse {
        authenticate(request)
        val body = JSONObject(request.body.decodeToString())
        val issuerId = body.getString("issuerId")
        val issuerKey = body.getString("issuerPublicKey")
        if (body.getString("permitId") != permitId || body.getInt("version") != 1 || deviceIdOf(issuerKey) != issuerId) {
            throw HttpStatusException(400, "Revocation does not match")
        }
        val signed = dataBytes(REVOCATION_DOMAIN) {
            writeInt(1)
            writeUuid(permitId)
            writeWithLength(unb64(issuerId))
            writeWithLength(unb64(body.getString("subjectId")))
            writeLong(body.getLong("revokedAt"))
        }
        if (!verifyDer(decodePublicKey(issuerKey), signed, body.getString("signature"))) {
            throw HttpStatusException(400, "Revocation signature is invalid")
        }
        lock.withLock {
            val stored = permits[permitId]
            if (stored == null || stored.issuerId == issuerId) {
                revokedPermits += permitId
                permits.remove(permitId)
            }
        }
        return json(JSONObject().put("revoked", true))
    }

    private fun isActive(permit: Permit): Boolean {
        val now = System.currentTimeMillis()
        return permit.permitId !in revokedPermits && permit.issuedAt <= now + PERMIT_SKEW_MILLIS && permit.expiresAt >= now
    }

    // Mailbox: an envelope goes in under an active permit that its recipient issued to the sender.

    private fun uploadEnvelope(request: HttpRequest, recipientId: String): HttpResponse {
        val senderId = authenticate(request)
        val body = JSONObject(request.body.decodeToString())
        val originPublicKey = body.getString("originPublicKey")
        if (deviceIdOf(originPublicKey) != senderId) throw HttpStatusException(403, "Origin key is not the sender's")
        val wire = unb64(body.getString("wireEnvelope"))
        if (wire.size > MAX_WIRE_BYTES) throw HttpStatusException(413, "Envelope too large")
        val envelope = JSONObject(wire.decodeToString())
        val envelopeId = envelope.getString("id")
        if (envelope.getString("senderId") != senderId || envelope.optString("recipientId") != recipientId) {
            throw HttpStatusException(403, "Envelope is not addressed from the sender to this mailbox")
        }
        return lock.withLock {
            val permit = permits[body.getString("permitId")]
                ?.takeIf { isActive(it) && it.issuerId == recipientId && it.subjectId == senderId }
                ?: throw HttpStatusException(403, "No active permit from the recipient for this sender")
            val key = "$recipientId/$senderId/$envelopeId"
            uploads[key]?.let { known ->
                return@withLock json(JSONObject().put("duplicate", true).put("serverSequence", known))
            }
            if (wire.size > permit.maxEnvelopeBytes) throw HttpStatusException(413, "Envelope exceeds the permit's size")
            val now = System.currentTimeMillis()
            val sent = deliveries.getOrPut(permit.permitId) { mutableListOf() }
            sent.removeIf { it <= now - DAY_MILLIS }
            if (sent.size >= permit.maxMessagesPerDay) throw HttpStatusException(429, "Daily quota of the permit is used")
            sent += now
            val serverSequence = ++sequence
            uploads[key] = serverSequence
            mailboxes.getOrPut(recipientId) { java.util.TreeMap() }[serverSequence] =
                Entry(senderId, envelopeId, wire, originPublicKey, permit)
            mailboxChanged.signalAll()
            pushEndpoints[recipientId]?.token?.let {
                // Firebase delivery is not rebuilt: a deployed relay sends a data-only,
                // high-priority message to this installation id here.
                println("Relay server stand-in: wake-up for FID ${it.take(12)}…")
            }
            json(JSONObject().put("duplicate", false).put("serverSequence", serverSequence))
        }
    }

    private fun uploadBlob(request: HttpRequest, recipientId: String, senderId: String, envelopeId: String): HttpResponse {
        if (authenticate(request) != senderId) throw HttpStatusException(403, "Only the sender uploads its blob")
        val hash = hex(sha256(request.body))
        if (request.header("x-offgrid-blob-sha256") != hash) throw HttpStatusException(400, "Blob hash does not match")
        lock.withLock {
            val entry = mailboxes[recipientId]?.values?.firstOrNull { it.senderId == senderId && it.envelopeId == envelopeId }
                ?: throw HttpStatusException(404, "No envelope in custody for this blob")
            if (request.body.size > entry.permit.maxEnvelopeBytes) throw HttpStatusException(413, "Blob exceeds the permit's size")
            blobs["$recipientId/$senderId/$envelopeId"] = request.body
        }
        return json(JSONObject().put("sha256", hash))
    }

    private fun mailbox(request: HttpRequest): HttpResponse {
        val deviceId = authenticate(request)
        val after = request.query["after"]?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val waitMillis = (request.query["wait"]?.toLongOrNull() ?: 0L).coerceIn(0L, MAX_WAIT_SECONDS) * 1000
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(waitMillis)
        val page = lock.withLock {
            fun pending() = mailboxes[deviceId]?.tailMap(after, false)?.entries?.take(PAGE_SIZE)?.map { it.key to it.value }.orEmpty()
            var entries = pending()
            while (entries.isEmpty()) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) break
                mailboxChanged.awaitNanos(remaining)
                entries = pending()
            }
            entries
        }
        val envelopes = JSONArray()
        page.forEach { (serverSequence, entry) ->
            envelopes.put(
                JSONObject()
                    .put("serverSequence", serverSequence)
                    .put("wireEnvelope", b64(entry.wire))
                    .put("originPublicKey", entry.originPublicKey),
            )
        }
        return json(JSONObject().put("envelopes", envelopes).put("nextCursor", (page.lastOrNull()?.first ?: after).toString()))
    }

    private fun custody(request: HttpRequest): HttpResponse {
        val deviceId = authenticate(request)
        val items = JSONObject(request.body.decodeToString()).getJSONArray("items")
        var accepted = 0
        lock.withLock {
            val mailbox = mailboxes[deviceId] ?: java.util.TreeMap()
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val originId = item.getString("originId")
                val envelopeId = item.getString("envelopeId")
                val (serverSequence, entry) = mailbox.entries
                    .firstOrNull { it.value.senderId == originId && it.value.envelopeId == envelopeId }
                    ?.toPair() ?: continue
                if (item.getString("sha256") != hex(sha256(entry.wire))) continue
                val blobKey = "$deviceId/$originId/$envelopeId"
                val blobHash = if (item.isNull("blobSha256")) null else item.getString("blobSha256")
                if (blobHash != null && blobs[blobKey]?.let { hex(sha256(it)) } != blobHash) continue
                mailbox.remove(serverSequence)
                blobs.remove(blobKey)
                accepted++
            }
        }
        return json(JSONObject().put("accepted", accepted))
    }

    private fun downloadBlob(request: HttpRequest, senderId: String, envelopeId: String): HttpResponse {
        val deviceId = authenticate(request)
        val blob = lock.withLock {
            mailboxes[deviceId]?.values?.firstOrNull { it.senderId == senderId && it.envelopeId == envelopeId }
                ?: throw HttpStatusException(404, "No such envelope in this mailbox")
            // The envelope is accepted before its blob goes up: until then the blob is too early.
            blobs["$deviceId/$senderId/$envelopeId"] ?: throw HttpStatusException(425, "Blob not uploaded yet")
        }
        return HttpResponse(200, blob, "application/octet-stream", mapOf("X-Offgrid-Blob-Sha256" to hex(sha256(blob))))
    }

    // Push endpoints: one per device; an operation older than the last one seen is refused (409).

    private fun putPushEndpoint(request: HttpRequest): HttpResponse {
        val deviceId = authenticate(request)
        val body = JSONObject(request.body.decodeToString())
        val endpoint = PushEndpoint(body.getString("kind"), body.getString("token"), body.getLong("sequence"))
        if (endpoint.kind != "FID" || endpoint.token.isNullOrBlank()) throw HttpStatusException(400, "Unsupported push endpoint")
        return pushOperation(deviceId, endpoint)
    }

    private fun deletePushEndpoint(request: HttpRequest): HttpResponse {
        val deviceId = authenticate(request)
        val sequence = request.query["sequence"]?.toLongOrNull() ?: throw HttpStatusException(400, "sequence required")
        return pushOperation(deviceId, PushEndpoint("", null, sequence))
    }

    private fun pushOperation(deviceId: String, operation: PushEndpoint): HttpResponse = lock.withLock {
        val current = pushEndpoints[deviceId]
        val stale = current != null && (operation.sequence < current.sequence ||
            operation.sequence == current.sequence && operation != current)
        if (stale) throw HttpStatusException(409, "Push endpoint operation is stale")
        pushEndpoints[deviceId] = operation
        json(JSONObject().put("accepted", true))
    }

    // Call media: two sockets, the caller's and the callee's, each naming the other as peer under
    // a friend permit that the peer issued; binary frames are forwarded between them.

    private fun openCallMedia(request: HttpRequest, peer: WebSocketPeer, output: java.io.OutputStream) {
        val segments = request.path.trim('/').split('/')
        val refusal = runCatching {
            val deviceId = authenticate(request)
            if (request.method != "GET" || segments.size != 4 || segments[1] != "calls" || segments[3] != "media") {
                throw HttpStatusException(404, "No such endpoint")
            }
            UUID.fromString(segments[2])
            val peerId = request.query["peerId"] ?: throw HttpStatusException(400, "peerId required")
            lock.withLock {
                permits[request.query["permitId"]]
                    ?.takeIf { isActive(it) && it.issuerId == peerId && it.subjectId == deviceId && it.scope == "FRIEND" }
            } ?: throw HttpStatusException(403, "No active friend permit from the peer")
            CallSocket(segments[2], deviceId, peerId, peer)
        }
        val socket = refusal.getOrElse { error ->
            val status = (error as? HttpStatusException)?.status ?: 400
            Http1.writeResponse(output, errorResponse(status, error.message), close = true)
            return
        }
        val key = request.header("sec-websocket-key") ?: return
        val head = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: ${WebSocketPeer.acceptKey(key)}\r\n\r\n"
        output.write(head.toByteArray(Charsets.ISO_8859_1))
        output.flush()
        val refused = synchronized(waitingCalls) {
            val waiting = waitingCalls[socket.callId]
            when {
                waiting != null && waiting.deviceId == socket.peerId && waiting.peerId == socket.deviceId -> {
                    waitingCalls.remove(socket.callId)
                    waiting.partner = socket
                    socket.partner = waiting
                    false
                }
                waiting != null && waiting.deviceId != socket.deviceId -> true
                else -> {
                    waiting?.peer?.close(1000, "replaced")
                    waitingCalls[socket.callId] = socket
                    false
                }
            }
        }
        if (refused) {
            peer.close(1008, "call belongs to other devices")
            return
        }
        try {
            while (true) {
                val frame = peer.readBinary(MAX_CALL_FRAME_BYTES) ?: break
                socket.partner?.peer?.let { runCatching { it.sendBinary(frame) } }
            }
        } finally {
            synchronized(waitingCalls) { waitingCalls.remove(socket.callId, socket) }
            socket.partner?.peer?.close(1000, "peer left")
        }
    }

    private fun errorResponse(status: Int, message: String?) =
        json(JSONObject().put("error", message ?: "error"), status)

    private fun unauthorized(message: String) = HttpStatusException(401, message)

    private fun json(body: JSONObject, status: Int = 200) = HttpResponse(
        status,
        body.toString().toByteArray(),
        headers = if (status == 401) mapOf("WWW-Authenticate" to "DPoP error=\"invalid_token\"") else emptyMap(),
    )

    private class Session(val deviceId: String, val publicKey: PublicKey, val expiresAt: Long)

    private class Entry(
        val senderId: String,
        val envelopeId: String,
        val wire: ByteArray,
        val originPublicKey: String,
        val permit: Permit,
    )

    private data class PushEndpoint(val kind: String, val token: String?, val sequence: Long)

    private class CallSocket(val callId: String, val deviceId: String, val peerId: String, val peer: WebSocketPeer) {
        @Volatile var partner: CallSocket? = null
    }

    private class Permit(
        val permitId: String,
        val issuerId: String,
        val subjectId: String,
        val scope: String,
        val issuedAt: Long,
        val expiresAt: Long,
        val maxEnvelopeBytes: Int,
        val maxMessagesPerDay: Int,
    ) {
        companion object {
            /** The issuer's signature over the permit's canonical bytes must hold. */
            fun parse(json: JSONObject): Permit {
                val issuerKey = json.getString("issuerPublicKey")
                val permit = Permit(
                    UUID.fromString(json.getString("permitId")).toString(),
                    json.getString("issuerId"),
                    json.getString("subjectId"),
                    json.getString("scope"),
                    json.getLong("issuedAt"),
                    json.getLong("expiresAt"),
                    json.getInt("maxEnvelopeBytes"),
                    json.getInt("maxMessagesPerDay"),
                )
                val scopeCode = listOf("FRIEND", "ENCOUNTER_SILENT").indexOf(permit.scope) + 1
                require(json.getInt("version") == 1 && scopeCode > 0) { "Unsupported permit" }
                require(deviceIdOf(issuerKey) == permit.issuerId) { "Permit issuer key does not match" }
                val signed = dataBytes(PERMIT_DOMAIN) {
                    writeInt(1)
                    writeUuid(permit.permitId)
                    writeWithLength(unb64(permit.issuerId))
                    writeWithLength(unb64(permit.subjectId))
                    writeByte(scopeCode)
                    writeLong(permit.issuedAt)
                    writeLong(permit.expiresAt)
                    writeUuid(json.getString("epoch"))
                    writeInt(permit.maxEnvelopeBytes)
                    writeInt(permit.maxMessagesPerDay)
                }
                require(verifyDer(decodePublicKey(issuerKey), signed, json.getString("signature"))) {
                    "Permit signature is invalid"
                }
                return permit
            }
        }
    }

    private companion object {
        val AUTH_DOMAIN = "OFFGRID-RELAY-AUTH-V1\u0000".toByteArray()
        val PERMIT_DOMAIN = "OFFGRID-RELAY-PERMIT-V1\u0000".toByteArray()
        val REVOCATION_DOMAIN = "OFFGRID-RELAY-REVOCATION-V1\u0000".toByteArray()
        const val CHALLENGE_LIFETIME_MILLIS = 120_000L
        const val TOKEN_LIFETIME_MILLIS = 3_600_000L
        const val PROOF_SKEW_SECONDS = 300L
        const val PERMIT_SKEW_MILLIS = 300_000L
        const val DAY_MILLIS = 86_400_000L
        const val MAX_WIRE_BYTES = 72 * 1024
        const val MAX_WAIT_SECONDS = 20L
        const val PAGE_SIZE = 50
        const val MAX_CALL_FRAME_BYTES = 4096

        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        fun deviceIdOf(publicKey: String): String = b64(sha256(unb64(publicKey)))

        fun decodePublicKey(text: String): PublicKey =
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(text)))

        fun verifyDer(key: PublicKey, data: ByteArray, signature: String): Boolean = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(unb64(signature))
            }
        }.getOrDefault(false)

        fun jwkMatches(jwk: JSONObject, key: PublicKey): Boolean {
            val point = (key as ECPublicKey).w
            fun coordinate(name: String) = java.math.BigInteger(1, unb64(jwk.getString(name)))
            return jwk.optString("kty") == "EC" && jwk.optString("crv") == "P-256" &&
                coordinate("x") == point.affineX && coordinate("y") == point.affineY
        }

        fun lengthPrefixed(domain: ByteArray, vararg fields: ByteArray) = dataBytes(domain) {
            fields.forEach { writeWithLength(it) }
        }

        fun dataBytes(domain: ByteArray, fields: java.io.DataOutputStream.() -> Unit): ByteArray {
            val bytes = java.io.ByteArrayOutputStream()
            java.io.DataOutputStream(bytes).use {
                it.write(domain)
                it.fields()
            }
            return bytes.toByteArray()
        }

        fun java.io.DataOutputStream.writeWithLength(value: ByteArray) {
            writeInt(value.size)
            write(value)
        }

        fun java.io.DataOutputStream.writeUuid(value: String) {
            val uuid = UUID.fromString(value)
            writeLong(uuid.mostSignificantBits)
            writeLong(uuid.leastSignificantBits)
        }
    }
}
