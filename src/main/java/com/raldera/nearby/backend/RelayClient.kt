/*
 * Wraps each relay call in an authenticated OkHttp request and turns the answer into results or
 * exceptions. Every public call goes through send, which gets a cached token from accessToken and
 * signs a DPoP proof for the method and path. send then runs the request through execute, which
 * suspends on OkHttp's asynchronous call. accessToken, guarded by tokenMutex, refreshes the token
 * through the challenge and token endpoints when it is missing or near expiry, and send drops it
 * after a 401 and retries once. close sets a flag that fails every later request and cancels those
 * in flight.
 */
package com.raldera.nearby.backend

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the internet relay at one origin.
 *
 * It signs in with a challenge signed by the identity key, which yields a DPoP-bound access token;
 * every later request carries that token and a fresh DPoP proof for its method and URL. Non-2xx
 * answers throw RelayHttpException with the status, network failures IOException.
 *
 * Endpoints (paths under the origin):
 * - POST /v1/auth/challenge → {challengeId, nonce}; POST /v1/auth/token {challengeId, deviceId,
 *   publicKey, jwk, signature} → {accessToken, expiresIn}
 * - PUT /v1/permits/{permitId} (permit JSON); PUT /v1/revocations/{permitId} (revocation JSON)
 * - POST /v1/mailboxes/{recipientId}/envelopes {permitId, originPublicKey, wireEnvelope} →
 *   {duplicate, serverSequence}; PUT /v1/mailboxes/{recipientId}/blobs/{senderId}/{envelopeId}
 *   (bytes, X-Offgrid-Blob-Sha256)
 * - GET /v1/mailbox?after=&wait= → {envelopes: [{serverSequence, wireEnvelope, originPublicKey}],
 *   nextCursor}; POST /v1/mailbox/custody {items} → {accepted};
 *   GET /v1/mailbox/blobs/{senderId}/{envelopeId} → bytes
 * - PUT /v1/push-endpoint {kind, token, sequence}; DELETE /v1/push-endpoint?sequence= (409: stale)
 * - GET wss://…/v1/calls/{callId}/media?peerId=&permitId= (call media, RelayCallSocketFactory)
 */
class RelayClient(
    private val identityManager: IdentityManager,
    serverUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .readTimeout(Duration.ofSeconds(MAX_WAIT_SECONDS + 20L))
        .build(),
) {
    /**
     * publicBaseUrl is the string that each DPoP proof and the challenge signature are bound to;
     * baseUrl is its parsed form, used for building requests.
     */
    val publicBaseUrl: String = RelayEndpointPolicy.requireValid(serverUrl, allowLoopbackHttp = false, allowReserved = true)
    val isConfigured: Boolean = RelayEndpointPolicy.isConfigured(publicBaseUrl)
    private val baseUrl: HttpUrl = publicBaseUrl.toHttpUrl()
    private val authProofs = RelayAuthProofs(identityManager)
    private val tokenMutex = Mutex()
    @Volatile private var accessToken: String? = null
    @Volatile private var accessTokenExpiresAt = 0L
    @Volatile private var closed = false

    suspend fun putPermit(permit: RelayPermit) {
        send("PUT", url("v1", "permits", permit.permitId), jsonBody(RelayPermitJson.encode(permit))).close()
    }

    suspend fun revokePermit(revocation: RelayRevocation) {
        send("PUT", url("v1", "revocations", revocation.permitId), jsonBody(RelayPermitJson.encode(revocation))).close()
    }

    suspend fun uploadEnvelope(
        recipientId: String,
        envelope: WireEnvelope,
        bytes: ByteArray,
        originPublicKey: String,
        permit: RelayPermit,
    ): RelayUploadResult {
        // Checked before any request: the envelope and the permit must both belong to recipientId,
        // otherwise IllegalArgumentException is thrown.
        require(envelope.recipientId == recipientId && permit.issuerId == recipientId) { "Envelope is not for this mailbox" }
        val body = JSONObject()
            .put("permitId", permit.permitId)
            .put("originPublicKey", originPublicKey)
            .put("wireEnvelope", IdentityManager.encodeBase64Url(bytes))
        val result = sendForJson("POST", url("v1", "mailboxes", recipientId, "envelopes"), jsonBody(body))
        return RelayUploadResult(result.getBoolean("duplicate"), result.getLong("serverSequence"))
    }

    suspend fun uploadBlob(recipientId: String, senderId: String, envelopeId: String, file: File, sha256Hex: String) {
        // The file is streamed rather than loaded, and its SHA-256 hex goes in
        // X-Offgrid-Blob-Sha256.
        send(
            "PUT",
            url("v1", "mailboxes", recipientId, "blobs", senderId, envelopeId),
            file.asRequestBody(OCTET_STREAM),
            Headers.headersOf(BLOB_HASH_HEADER, sha256Hex),
        ).close()
    }

    suspend fun mailbox(after: String?, waitSeconds: Int): RelayMailboxPage {
        // The wait is clamped to 0..20 s, so 60 becomes 20 and -5 becomes 0. after is omitted when
        // null.
        val url = url("v1", "mailbox").newBuilder()
            .apply { after?.let { addQueryParameter("after", it) } }
            .addQueryParameter("wait", waitSeconds.coerceIn(0, MAX_WAIT_SECONDS.toInt()).toString())
            .build()
        val page = sendForJson("GET", url)
        val items = page.getJSONArray("envelopes")
        val envelopes = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            RelayMailboxEnvelope(
                serverSequence = item.getLong("serverSequence"),
                wireEnvelope = java.util.Base64.getUrlDecoder().decode(item.getString("wireEnvelope")),
                originPublicKey = item.getString("originPublicKey"),
            )
        }
        // A missing or empty nextCursor becomes null.
        return RelayMailboxPage(envelopes, page.optString("nextCursor").takeIf { it.isNotEmpty() })
    }

    suspend fun acknowledgeCustody(items: List<RelayCustodyItem>): Int {
        val array = JSONArray()
        // blobSha256 is sent as an explicit JSON null when absent, because org.json's put with a
        // null value removes the key instead.
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("originId", item.originId)
                    .put("envelopeId", item.envelopeId)
                    .put("sha256", item.sha256)
                    .put("blobSha256", item.blobSha256 ?: JSONObject.NULL),
            )
        }
        return sendForJson("POST", url("v1", "mailbox", "custody"), jsonBody(JSONObject().put("items", array)))
            .getInt("accepted")
    }

    /** Writes the blob to [destination] and returns the SHA-256 (lowercase hex) of its bytes. */
    suspend fun downloadBlob(senderId: String, envelopeId: String, destination: File): String =
        send("GET", url("v1", "mailbox", "blobs", senderId, envelopeId)).use { response ->
            val digest = MessageDigest.getInstance("SHA-256")
            // total counts bytes as they arrive. Once it passes FRIEND_MAX_ENVELOPE_BYTES the loop
            // throws IOException before that chunk is hashed or written, so the digest covers
            // exactly the bytes written.
            var total = 0L
            response.body.byteStream().use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > RelayPermitCodec.FRIEND_MAX_ENVELOPE_BYTES) throw IOException("Relay blob is too large")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }

    /** False when the relay holds a newer push endpoint operation for this device. */
    suspend fun putPushEndpoint(kind: String, token: String, sequence: Long): Boolean {
        val body = JSONObject().put("kind", kind).put("token", token).put("sequence", sequence)
        return pushOperation("PUT", url("v1", "push-endpoint"), jsonBody(body))
    }

    suspend fun deletePushEndpoint(sequence: Long): Boolean = pushOperation(
        "DELETE",
        url("v1", "push-endpoint").newBuilder().addQueryParameter("sequence", sequence.toString()).build(),
        null,
    )

    /** Authorization and DPoP headers for [method] on [path] (no query), for requests made elsewhere. */
    suspend fun protectedHeaders(method: String, path: String): Headers {
        // The proof covers publicBaseUrl plus path with no query, the same URL that send signs, so
        // callers pass the path alone.
        val token = accessToken()
        return Headers.headersOf(
            "Authorization", "DPoP $token",
            "DPoP", authProofs.dpopProof(method, publicBaseUrl + path, token),
        )
    }

    /**
     * Only an https origin is rewritten to wss; any other scheme is returned unchanged.
     */
    fun webSocketUrl(pathAndQuery: String): String =
        publicBaseUrl.replaceFirst("https://", "wss://") + pathAndQuery

    fun close() {
        // Setting closed first makes execute refuse new requests. cancelAll then fails in-flight
        // calls through onFailure, and evictAll drops pooled connections.
        closed = true
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
    }

    private suspend fun pushOperation(method: String, url: HttpUrl, body: RequestBody?): Boolean = try {
        send(method, url, body).close()
        true
    } catch (error: RelayHttpException) {
        // Only 409 turns into false; any other error status still throws.
        if (error.statusCode != 409) throw error
        false
    }

    private suspend fun sendForJson(method: String, url: HttpUrl, body: RequestBody? = null): JSONObject =
        send(method, url, body).use { JSONObject(it.body.string()) }

    // A 401 drops the access token, and the request is sent once more with a new one.
    private suspend fun send(method: String, url: HttpUrl, body: RequestBody? = null, extraHeaders: Headers? = null): Response {
        // Each attempt reads the token afresh, so the retry uses whatever accessToken fetches
        // after the drop. A second 401 falls through to checked and throws RelayHttpException.
        repeat(2) { attempt ->
            val token = accessToken()
            val request = Request.Builder()
                .url(url)
                .method(method, body)
                .apply { extraHeaders?.let { headers(it) } }
                .header("Authorization", "DPoP $token")
                .header("DPoP", authProofs.dpopProof(method, publicBaseUrl + url.encodedPath, token))
                .build()
            val response = execute(request)
            if (response.code == 401 && attempt == 0) {
                response.close()
                // The token is cleared only if it is still the one that failed, so a token another
                // request has just refreshed is kept.
                tokenMutex.withLock { if (accessToken == token) accessToken = null }
                return@repeat
            }
            return checked(response)
        }
        // The second pass of repeat always returns or throws, so this line is not reached.
        throw IllegalStateException("unreachable")
    }

    private suspend fun accessToken(): String = tokenMutex.withLock {
        // Reused until 30 s before expiry: with expiresIn 300 the token serves about 270 s.
        // withLock is inline, so this return leaves accessToken itself and releases the lock.
        accessToken?.takeIf { System.currentTimeMillis() < accessTokenExpiresAt - TOKEN_MARGIN_MILLIS }?.let { return it }
        // The challenge and token requests go straight to execute, not send. They carry no token,
        // and send would call back into this non-reentrant mutex and wait forever.
        val challenge = execute(Request.Builder().url(url("v1", "auth", "challenge")).post(jsonBody(JSONObject())).build())
            .let(::checked).use { JSONObject(it.body.string()) }
        val challengeId = challenge.getString("challengeId")
        val profile = identityManager.profile
        val proof = JSONObject()
            .put("challengeId", challengeId)
            .put("deviceId", profile.deviceId)
            .put("publicKey", profile.publicKey)
            .put("jwk", authProofs.getPublicJwk())
            .put("signature", authProofs.challengeSignature(challengeId, challenge.getString("nonce"), publicBaseUrl))
        val issued = execute(Request.Builder().url(url("v1", "auth", "token")).post(jsonBody(proof)).build())
            .let(::checked).use { JSONObject(it.body.string()) }
        // Expiry is counted from when the answer is read; expiresIn is in seconds.
        accessTokenExpiresAt = System.currentTimeMillis() + issued.getLong("expiresIn") * 1000L
        issued.getString("accessToken").also { accessToken = it }
    }

    private fun checked(response: Response): Response {
        if (response.isSuccessful) return response
        // The error response is closed here. Its error field becomes the message when present and
        // not blank; otherwise the message names the status.
        val message = response.use { runCatching { JSONObject(it.body.string()).optString("error") }.getOrNull() }
        throw RelayHttpException(response.code, message?.takeIf { it.isNotBlank() } ?: "Relay answered ${response.code}")
    }

    private suspend fun execute(request: Request): Response {
        if (closed) throw IOException("Relay client is closed")
        val call = httpClient.newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // If the coroutine was cancelled before it took the response, this handler
                    // closes the response so its connection is released.
                    continuation.resume(response) { _, value, _ -> value.close() }
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
            })
        }
    }

    private fun url(vararg segments: String): HttpUrl =
        baseUrl.newBuilder().apply { segments.forEach(::addPathSegment) }.build()

    private fun jsonBody(json: JSONObject): RequestBody = json.toString().toRequestBody(JSON)

    private companion object {
        // The default client's read timeout is this plus 20 s, which is 40 s, so a mailbox poll
        // that waits the full time ends before the socket times out.
        const val MAX_WAIT_SECONDS = 20L
        const val TOKEN_MARGIN_MILLIS = 30_000L
        const val BLOB_HASH_HEADER = "X-Offgrid-Blob-Sha256"
        val JSON = "application/json".toMediaType()
        val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
