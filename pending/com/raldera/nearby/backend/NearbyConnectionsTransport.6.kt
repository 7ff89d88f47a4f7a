package com.raldera.nearby.backend

import android.content.Context
import android.util.Log
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NearbyConnectionsTransport(
    context: Context,
    private val repository: OffgridRepository,
    private val protocolCodec: ProtocolCodec,
    private val diagnostics: DiagnosticsManager
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    @Volatile
    private var started = false
    /**
     * SupervisorJob keeps one failing per-endpoint job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val endpointLifecycles = EndpointLifecycleEpochs()
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val requestedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val connectedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val authenticationJobs = ConcurrentHashMap<String, Job>()
    private val requestDeadlineJobs = ConcurrentHashMap<String, Job>()

    // Times out a connection request that produced no result within the current endpoint epoch.
    private fun scheduleConnectionResultDeadline(endpointId: String, expectedGeneration: Long) {
        // Only one deadline per endpoint; a new request replaces the previous timer.
        requestDeadlineJobs.remove(endpointId)?.cancel()
        requestDeadlineJobs[endpointId] = scope.launch {
            delay(15_000)
            // A stopped transport raises no timeout failures.
            if (!started) return@launch
            endpointLifecycles.runIfCurrent(endpointId, expectedGeneration) {
                // A connection or session means the request got its result, so only a
                // still-negotiating endpoint times out.
                if (started && !connectedEndpoints.contains(endpointId) && !sessions.containsKey(endpointId)) {
                    // Removed before failure handling so that its Ignore branch, which cancels any
                    // job under this key, does not cancel this running coroutine.
                    requestDeadlineJobs.remove(endpointId)
                    // A timed-out request is still owned by this endpoint generation.
                    handleConnectionFailure(
                        endpointId = endpointId,
                        statusCode = 8011,
                        reason = "Nearby connection request timed out",
                        expectedGeneration = expectedGeneration,
                        expectedPhase = ConnectionFailurePhase.Negotiating
                    )
                }
            }
        }
    }

    // Recovery revalidates the endpoint generation and exact lifecycle phase before cleanup.
    private fun handleConnectionFailure(
        endpointId: String,
        statusCode: Int?,
        reason: String,
        error: Throwable? = null,
        expectedGeneration: Long,
        expectedPhase: ConnectionFailurePhase,
        expectedSession: AuthenticatedSession? = null
    ) {
        // Results are captured inside runIfCurrent and acted on afterwards, so logging,
        // diagnostics and refresh run outside that block.
        var diagnosticsId: String? = null
        var recoveryAction: RecoveryAction? = null
        endpointLifecycles.runIfCurrent(endpointId, expectedGeneration) {
            val peerSession = sessions[endpointId]
            val phaseIsCurrent = when (expectedPhase) {
                ConnectionFailurePhase.Negotiating -> {
                    !connectedEndpoints.contains(endpointId) && peerSession == null
                }
                ConnectionFailurePhase.Authenticating -> {
                    connectedEndpoints.contains(endpointId) && peerSession == null
                }
                // Compared by identity: a failure raised for an older session must not tear down a
                // newer session that replaced it under the same endpoint.
                ConnectionFailurePhase.Authenticated -> peerSession === expectedSession
            }
            if (!phaseIsCurrent) return@runIfCurrent
            // Nothing tracks this endpoint any more, so earlier cleanup already handled it and a
            // second report would log and recover twice.
            if (!endpointHints.containsKey(endpointId) &&
                !requestedEndpoints.contains(endpointId) &&
                !connectedEndpoints.contains(endpointId) &&
                peerSession == null &&
                !authTokens.containsKey(endpointId)
            ) return@runIfCurrent
            diagnosticsId = peerSession?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
            val isConnected = connectedEndpoints.contains(endpointId) || peerSession != null
            val action = NearbyRecoveryPolicy.action(
                statusCode = statusCode,
                endpointWasConnected = isConnected
            )
            // Ignore drops only the pending request and its deadline; connection and session state
            // stay intact.
            if (action == RecoveryAction.Ignore) {
                requestDeadlineJobs.remove(endpointId)?.cancel()
                requestedEndpoints.remove(endpointId)
                recoveryAction = action
                return@runIfCurrent
            }
            val cleaned = cleanupEndpoint(
                endpointId = endpointId,
                expectedGeneration = expectedGeneration,
                retire = true,
                disconnect = true,
                expectDisconnect = isConnected
            )
            // Recovery is reported only when this call did the cleanup; otherwise nothing is
            // logged, reported or refreshed.
            if (cleaned) recoveryAction = action
        }
        val action = recoveryAction ?: return
        // An Ignore outcome is recorded but not logged or reported.
        if (action == RecoveryAction.Ignore) return
        if (error == null) Log.w("OffgridNearby", reason) else Log.w("OffgridNearby", reason, error)
        diagnosticsId?.let { diagnostics.connectionResult(it, false, reason) }
        if (action == RecoveryAction.RetireAndRefresh) {
            // Status 8009 asks for a full surface refresh, but only while no session exists.
            scheduleSurfaceRefresh(
                reason = reason,
                refreshSurface = statusCode == 8009 &&
                    sessions.isEmpty()
            )
        }
    }

    // A connection without a verified identity has no peer owner and must not live forever.
    private fun scheduleAuthenticationDeadline(endpointId: String, endpointEpoch: Long) {
        authenticationJobs.remove(endpointId)?.cancel()
        authenticationJobs[endpointId] = scope.launch {
            // One HELLO resend at 3 s; a connection still unauthenticated at 10 s fails with 8012.
            delay(3_000)
            var needsHelloResend = false
            endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                needsHelloResend = started && connectedEndpoints.contains(endpointId) &&
                    !sessions.containsKey(endpointId)
            }
            // Called outside runIfCurrent; sendHello checks the epoch itself.
            if (needsHelloResend) sendHello(endpointId, endpointEpoch)
            delay(7_000)
            if (!started) return@launch
            endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                if (started && connectedEndpoints.contains(endpointId) && !sessions.containsKey(endpointId)) {
                    handleConnectionFailure(
                        endpointId = endpointId,
                        statusCode = 8012,
                        reason = "HELLO authentication timed out",
                        expectedGeneration = endpointEpoch,
                        expectedPhase = ConnectionFailurePhase.Authenticating
                    )
                }
            }
        }
    }

    // Gate sends to the currently observed endpoint epoch and avoid stale authentication.
    private fun sendHello(endpointId: String, endpointEpoch: Long) {
        if (endpointLifecycles.current(endpointId) != endpointEpoch) return
        // The HELLO is bound to this endpoint's auth token.
        val authToken = authTokens[endpointId] ?: run {
            disconnectInvalid(
                endpointId = endpointId,
                reason = "missing auth token",
                expectedGeneration = endpointEpoch
            )
            return
        }
        val expectedDevice = endpointHints[endpointId]?.deviceId
        val helloBytes = runCatching {
            protocolCodec.createHello(
                expectedPeerDeviceId = expectedDevice,
                endpointAuthToken = authToken
            ).bytes
        }.getOrElse {
            disconnectInvalid(
                endpointId = endpointId,
                reason = "could not create HELLO",
                expectedGeneration = endpointEpoch
            )
            return
        }
        // The epoch is checked again because it may have advanced while the HELLO was being built.
        if (endpointLifecycles.current(endpointId) == endpointEpoch) {
            sendImmediate(
                endpointId = endpointId,
                endpointEpoch = endpointEpoch,
                bytes = helloBytes,
                authToken = authToken
            )
        }
    }

    // Decodes a packet for the current endpoint epoch and routes HELLO to authentication.
    suspend fun handlePacket(endpointId: String, endpointEpoch: Long, bytes: ByteArray) {
        if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
        repository.awaitInitialized()
        // awaitInitialized can suspend, so the epoch may have moved on and is checked again.
        if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
        val envelope = runCatching { protocolCodec.decode(bytes) }.getOrElse { error ->
            Log.w("OffgridNearby", "Dropping malformed payload from $endpointId", error)
            return
        }
        // The verified session identity is preferred over the advertised hint.
        val peerDeviceId = sessions[endpointId]?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
        if (peerDeviceId != null) {
            diagnostics.packetReceived(
                peerDeviceId = peerDeviceId,
                type = envelope.type,
                sizeBytes = bytes.size,
                packetId = envelope.id
            )
        }
        if (envelope.type == PacketType.Hello) {
            authenticateHello(endpointId, endpointEpoch, envelope)
            return
        }
        handleDomainEnvelope(endpointId, endpointEpoch, envelope)
    }

    // Verifies an inbound HELLO against a copy of the current endpoint's auth token.
    private fun authenticateHello(endpointId: String, endpointEpoch: Long, envelope: WireEnvelope) {
        if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
        // A copy is verified and handed on, so a later change to the stored token array cannot
        // alter this check.
        val authToken = authTokens[endpointId]?.copyOf() ?: run {
            disconnectInvalid(
                endpointId = endpointId,
                reason = "missing HELLO token",
                expectedGeneration = endpointEpoch
            )
            return
        }
        val profile = protocolCodec.verifyHello(envelope, authToken) ?: run {
            disconnectInvalid(
                endpointId = endpointId,
                reason = "invalid HELLO signature",
                expectedGeneration = endpointEpoch
            )
            return
        }
        // Verification ran outside the epoch gate; its result is applied only if this epoch is
        // still current.
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            onHelloVerified(endpointId, authToken, profile, endpointEpoch)
        }
    }

    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated
    }

    private companion object {
    }
}
