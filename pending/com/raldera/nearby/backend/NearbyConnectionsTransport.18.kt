package com.raldera.nearby.backend

import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignal
import com.raldera.nearby.call.CallSignalCodec
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.CallStreamHandle
import com.raldera.nearby.call.DirectCallStreamTransport
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class NearbyConnectionsTransport(
    internal val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    internal val diagnostics: DiagnosticsManager,
    internal val client: ConnectionsClient,
    internal val scope: CoroutineScope,
    private val callRuntime: CallRuntime
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    /**
     * Read from several threads without locking; volatile keeps every send check on the latest
     * value.
     */
    @Volatile
    internal var started = false
    internal val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    internal val authTokens = ConcurrentHashMap<String, ByteArray>()
    internal val endpointLifecycles = EndpointLifecycleEpochs()
    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    internal val requestedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    internal val connectedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val flushingPeers: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val outgoingCallStreams = ConcurrentHashMap<PayloadKey, OutgoingCallStream>()
    private val pendingDiagnosticPings = ConcurrentHashMap<String, PendingDiagnosticPing>()

    private companion object {
        private const val DIAGNOSTIC_PING_TIMEOUT_MS = 5_000L
    }

    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated
    }

    /**
     * Closing from the caller cancels the payload but reports no media failure, since the stop was
     * requested.
     */
    private inner class NearbyCallStreamHandle(
        private val key: PayloadKey,
        private val outgoing: OutgoingCallStream
    ) : CallStreamHandle {
        override val payloadId: Long = key.payloadId
        override fun close() = finishOutgoingCallStream(key = key, outgoing = outgoing, cancel = true, notifyFailure = false)
    }

    private fun sendDiagnosticPing(peerDeviceId: String): Boolean {
        // The first session for the device is used when several endpoints share it.
        val session = sessions.values.firstOrNull { it.profile.deviceId == peerDeviceId }
            ?: return false
        val pingId = UUID.randomUUID().toString()
        val packet = runCatching {
            protocolCodec.create(
                type = PacketType.DiagnosticPing,
                recipientId = peerDeviceId,
                payload = JSONObject().put("pingId", pingId),
                packetId = pingId
            )
        }.getOrNull() ?: return false
        val startedAt = SystemClock.elapsedRealtime()
        lateinit var timeout: Job
        // Created lazily and started only after its map entry exists, so the timeout can never run
        // before the ping is registered; lateinit lets the job compare itself with the entry.
        timeout = scope.launch(start = CoroutineStart.LAZY) {
            delay(DIAGNOSTIC_PING_TIMEOUT_MS)
            val pending = pendingDiagnosticPings[pingId]
            // Only the job stored in the entry may remove it, so a reply or a replacement entry
            // under the same pingId is never reported as a timeout.
            if (pending?.timeout == timeout && pendingDiagnosticPings.remove(pingId, pending)) {
                diagnostics.record(DiagnosticCategory.Connection, "ping_timeout", "Diagnostic ping timed out", DiagnosticSeverity.Warning, peerDeviceId, pingId)
            }
        }
        val pending = PendingDiagnosticPing(peerDeviceId, startedAt, timeout)
        // A previous entry under this pingId is replaced and its timeout cancelled, leaving one
        // live timer per ping.
        pendingDiagnosticPings.put(pingId, pending)?.timeout?.cancel()
        timeout.start()
        val accepted = sendImmediate(session.endpointId, session.endpointEpoch, packet.bytes, session)
        // If the send is refused, drop the entry and its timer; if the entry is already gone, its
        // timer has been dealt with elsewhere.
        if (!accepted && pendingDiagnosticPings.remove(pingId, pending)) {
            timeout.cancel()
        }
        return accepted
    }

    internal fun sendEphemeral(
        peerDeviceId: String,
        packet: EncodedEnvelope
    ): Boolean {
        val session = sessions.values.firstOrNull { it.profile.deviceId == peerDeviceId }
            ?: return false
        // Ephemeral packets must come from the local identity, target this peer and never be
        // Hello.
        if (
            !started ||
            repository.isPeerBlocked(peerDeviceId) ||
            session.endpointId !in connectedEndpoints ||
            packet.envelope.senderId != identityManager.profile.deviceId ||
            packet.envelope.recipientId != peerDeviceId ||
            packet.envelope.type == PacketType.Hello
        ) return false
        return sendImmediate(session.endpointId, session.endpointEpoch, packet.bytes, session)
    }

    override suspend fun send(signal: CallSignal): Boolean {
        val session = sessions.values.firstOrNull {
            it.profile.deviceId == signal.recipientId
        } ?: return false
        val peer = repository.snapshot.value.peers.firstOrNull {
            it.deviceId == signal.recipientId
        } ?: return false
        // Call signals also require a peer known to the repository, friend authorization, a
        // non-blank encryption key and the call-v1 capability, since the payload is encrypted to
        // that key.
        if (
            !started ||
            session.endpointId !in connectedEndpoints ||
            !repository.isFriendAuthorized(peer.deviceId) ||
            signal.senderId != identityManager.profile.deviceId ||
            session.profile.encryptionPublicKey.isBlank() ||
            "call-v1" !in session.profile.capabilities
        ) {
            return false
        }
        val envelope = runCatching {
            protocolCodec.create(
                type = PacketType.CallSignal,
                recipientId = signal.recipientId,
                payload = CallSignalCodec.encode(signal),
                packetId = signal.signalId,
                createdAt = signal.issuedAt,
                recipientEncryptionPublicKey = session.profile.encryptionPublicKey
            )
        }.getOrNull() ?: return false
        return sendImmediate(
            endpointId = session.endpointId,
            endpointEpoch = session.endpointEpoch,
            bytes = envelope.bytes,
            session = session
        )
    }

    override fun hasDirectLink(peerId: String): Boolean = started &&
        repository.isFriendAuthorized(peerId) &&
        sessions.values.any {
            it.profile.deviceId == peerId &&
                it.endpointId in connectedEndpoints
        }

    override fun sendCallStream(
        peerId: String,
        callId: String,
        stream: InputStream
    ): CallStreamHandle? {
        val session = sessions.values.firstOrNull {
            it.profile.deviceId == peerId
        } ?: return null
        if (!hasDirectLink(peerId)) return null
        // At most one outgoing call stream per endpoint.
        if (outgoingCallStreams.keys.any { it.endpointId == session.endpointId }) return null
        val payload = Payload.fromStream(stream).apply { setSensitive(true) }
        val key = PayloadKey(session.endpointId, session.endpointEpoch, payload.id)
        val outgoing = OutgoingCallStream(callId, peerId, payload)
        // Registered before issuing so the liveness check passed below already sees this stream.
        outgoingCallStreams.put(key, outgoing)
        val handle = NearbyCallStreamHandle(key, outgoing)
        when (val result = issuePayloadForSession(
            session = session,
            payload = payload
        ) { outgoingCallStreams[key] === outgoing }) {
            is PayloadIssueResult.Issued -> result.task
                .addOnFailureListener { finishOutgoingCallStream(key, outgoing, cancel = false, notifyFailure = true) }
            is PayloadIssueResult.Failed ->
                finishOutgoingCallStream(key, outgoing, cancel = false, notifyFailure = true)
            // Rejection tears down silently and returns no handle; only Issued and Failed hand one
            // back.
            PayloadIssueResult.Rejected -> {
                finishOutgoingCallStream(key, outgoing, cancel = false, notifyFailure = false)
                return null
            }
        }
        return handle
    }

    private fun finishOutgoingCallStream(
        key: PayloadKey,
        outgoing: OutgoingCallStream,
        cancel: Boolean,
        notifyFailure: Boolean
    ) {
        // Both guards make this idempotent: only the first caller for this exact stream cancels
        // the payload, closes it and notifies, even if close and a failure listener race.
        if (!outgoingCallStreams.remove(key, outgoing) || !outgoing.closed.compareAndSet(false, true)) return
        if (cancel) runCatching { client.cancelPayload(key.payloadId) }
        outgoing.payload.close()
        if (notifyFailure) callRuntime.onDirectMediaFailure(outgoing.callId, "Nearby audio stream failed")
    }

    private fun handleSessionIoFailure(
        endpointId: String,
        reason: String,
        error: Throwable? = null,
        expectedSession: AuthenticatedSession? = null,
        expectedEndpointEpoch: Long? = expectedSession?.endpointEpoch
    ) {
        // Act only on the exact live session so stale I/O cannot evict a reconnected peer.
        val session = expectedSession ?: sessions[endpointId]?.takeIf {
            expectedEndpointEpoch == null || it.endpointEpoch == expectedEndpointEpoch
        } ?: return
        // Even a caller-supplied session must still be the one mapped to the endpoint, or a
        // reconnected peer would be torn down.
        if (sessions[endpointId] !== session) return
        val deviceId = session.profile.deviceId
        flushingPeers.remove(deviceId)
        // Non-API errors are reported under a fixed fallback status code.
        val statusCode = (error as? ApiException)?.statusCode ?: 8012
        handleConnectionFailure(
            endpointId = endpointId,
            statusCode = statusCode,
            reason = reason,
            error = error,
            expectedGeneration = expectedEndpointEpoch ?: session.endpointEpoch,
            expectedPhase = ConnectionFailurePhase.Authenticated,
            expectedSession = session
        )
    }

    private fun disconnectInvalid(
        endpointId: String,
        reason: String,
        expectedGeneration: Long? = null
    ) {
        // Read before cleanup so the failure report names the device claimed by the session or,
        // failing that, the advertised hint.
        val claimedDeviceId = sessions[endpointId]?.profile?.deviceId
            ?: endpointHints[endpointId]?.deviceId
        if (!cleanupEndpoint(
                endpointId = endpointId,
                expectedGeneration = expectedGeneration,
                retire = true,
                disconnect = true,
                expectDisconnect = true
            )
        ) return
        // Logged and reported only when cleanup actually ran for this generation.
        Log.w("OffgridNearby", "Disconnecting $endpointId: $reason")
        diagnostics.authenticationFailed(claimedDeviceId, reason)
    }

    private fun cleanupNegotiatingEndpoint(
        endpointId: String,
        expectedGeneration: Long?,
        isCurrent: () -> Boolean = { true }
    ) {
        val cleanup = {
            if (isCurrent() && endpointId !in connectedEndpoints && !sessions.containsKey(endpointId)) {
                // Disconnect only when a request or auth token exists locally; otherwise there is
                // nothing to tear down on this side.
                val hasLocalResources = endpointId in requestedEndpoints || authTokens.containsKey(endpointId)
                cleanupEndpoint(
                    endpointId = endpointId,
                    expectedGeneration = expectedGeneration,
                    retire = true,
                    disconnect = hasLocalResources,
                    expectDisconnect = hasLocalResources
                )
            }
        }
        // With a known generation, cleanup runs only if it is still current; without one, only
        // while the endpoint has no active lifecycle.
        if (expectedGeneration != null) endpointLifecycles.runIfCurrent(endpointId, expectedGeneration, cleanup)
        else endpointLifecycles.runIfInactive(endpointId, cleanup)
    }

}
