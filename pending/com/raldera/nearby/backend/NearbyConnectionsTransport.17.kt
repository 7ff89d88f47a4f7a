package com.raldera.nearby.backend

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Nearby Connections transport that also serves diagnostic actions, direct call streams and call
 * signalling.
 */
class NearbyConnectionsTransport(
    private val meshController: MeshController,
    private val diagnostics: DiagnosticsManager,
    private val client: ConnectionsClient,
    private val scope: CoroutineScope,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {

    @Volatile
    private var advertisingGeneration = 0L

    @Volatile
    private var advertisingReady = false

    @Volatile
    private var advertisingStarting = false

    @Volatile
    private var discoveryGeneration = 0L

    @Volatile
    private var discoveryReady = false

    @Volatile
    private var discoveryStarting = false

    @Volatile
    private var started = false

    private val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val connectedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    override fun performDiagnosticAction(
        action: DiagnosticTransportAction,
        peerId: String?,
    ): DiagnosticActionResult {
        // Every action is refused while stopped, including ones that would only read state.
        if (!started) return DiagnosticActionResult(false, "Nearby transport is stopped")
        return when (action) {
            DiagnosticTransportAction.RestartAdvertising -> {
                scope.launch { restartAdvertisingForDiagnostics() }
                DiagnosticActionResult(true, "Advertising restart requested")
            }
            DiagnosticTransportAction.RestartDiscovery -> {
                scope.launch { restartDiscoveryForDiagnostics() }
                DiagnosticActionResult(true, "Discovery restart requested")
            }
            DiagnosticTransportAction.RestartRadio -> {
                scheduleSurfaceRefresh(
                    reason = "manual technical-view refresh",
                    restartMesh = true,
                )
                DiagnosticActionResult(true, "Full Nearby topology restart requested")
            }
            DiagnosticTransportAction.DisconnectPeer -> {
                val target = peerId ?: return DiagnosticActionResult(false, "No peer selected")
                // If several sessions share a device id, only the first one found is cleaned up.
                val session = sessions.values.firstOrNull { it.profile.deviceId == target }
                    ?: return DiagnosticActionResult(false, "Peer is not directly connected")
                cleanupEndpoint(
                    session.endpointId,
                    session.endpointEpoch,
                    retire = true,
                    disconnect = true,
                    expectDisconnect = true,
                )
                diagnostics.disconnected(target, "Disconnected from technical view")
                DiagnosticActionResult(true, "Disconnected selected peer")
            }
            DiagnosticTransportAction.FlushOutbox -> {
                scope.launch {
                    recoverPendingOutbox()
                    // Distinct device ids, so a device reachable through several sessions is
                    // flushed once.
                    sessions.values
                        .map { it.profile.deviceId }
                        .distinct()
                        .forEach(::flushPeer)
                }
                DiagnosticActionResult(true, "Direct outbox flush requested")
            }
            DiagnosticTransportAction.FlushMesh -> {
                flushMesh()
                DiagnosticActionResult(true, "Mesh forwarding pass requested")
            }
            DiagnosticTransportAction.PruneMesh -> {
                // Prune runs before the forwarding pass so the pass only sees data that survived
                // pruning.
                scope.launch {
                    meshController.prune()
                    flushMesh()
                }
                DiagnosticActionResult(true, "Expired relay data pruned")
            }
            DiagnosticTransportAction.PingPeer -> {
                val target = peerId ?: return DiagnosticActionResult(false, "No peer selected")
                if (sendDiagnosticPing(target)) DiagnosticActionResult(true, "Diagnostic ping sent")
                else DiagnosticActionResult(false, "Peer is not directly connected")
            }
            DiagnosticTransportAction.RunSelfTest -> {
                // Peer ids are captured before launching, so the reported count matches exactly
                // the peers pinged; peers that connect afterwards are not pinged.
                val peerIds = sessions.values.map { it.profile.deviceId }.distinct()
                scope.launch {
                    meshController.prune()
                    recoverPendingOutbox()
                    flushMesh()
                    peerIds.forEach(::sendDiagnosticPing)
                    if (!advertisingReady) restartAdvertisingForDiagnostics()
                    if (!discoveryReady) restartDiscoveryForDiagnostics()
                }
                DiagnosticActionResult(
                    true,
                    "Self-test started; pinging ${peerIds.size} connected peer(s)",
                )
            }
        }
    }

    private suspend fun restartAdvertisingForDiagnostics() {
        // Generation, ready and starting flags change together under the instance lock, so a
        // reader holding the same lock never sees a new generation paired with stale flags.
        synchronized(this) {
            advertisingGeneration += 1L
            advertisingReady = false
            advertisingStarting = false
        }
        diagnostics.advertisingState(false, true)
        try {
            client.stopAdvertising()
        } catch (ignored: Throwable) {
            // Best effort: the restart goes on even if stopping fails.
        }
        delay(350L)
        // Re-checked after the delay, since the transport may have been stopped during the 350 ms
        // gap.
        if (started) startAdvertising()
    }

    private suspend fun restartDiscoveryForDiagnostics() {
        synchronized(this) {
            discoveryGeneration += 1L
            discoveryReady = false
            discoveryStarting = false
        }
        diagnostics.discoveryState(false, true)
        try {
            client.stopDiscovery()
        } catch (ignored: Throwable) {
            // Best effort: the restart goes on even if stopping fails.
        }
        // Only hints for endpoints with neither a connection nor a session are retired; live peers
        // keep their hints across the discovery restart.
        endpointHints.keys
            .filterNot { it in connectedEndpoints || sessions.containsKey(it) }
            .forEach(::retireEndpoint)
        delay(350L)
        if (started) startDiscovery()
    }

    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated,
    }

    private fun sendImmediateHandleFailure(
        session: AuthenticatedSession?,
        transport: NearbyConnectionsTransport,
        s: String,
        bs: ByteArray?,
        l: Long,
        e: Throwable
    ) {
        if (session != null) {
            transport.handleSessionIoFailure(
                s,
                "Immediate payload failed for $s",
                e,
                session,
            )
        } else if (bs != null) {
            val token = transport.authTokens[s]
            // Failure is reported only while the stored token still equals the one captured for
            // this send, so a late failure cannot tear down a newer connection on the same
            // endpoint id.
            if (token != null && token.contentEquals(bs)) {
                transport.handleConnectionFailure(
                    s,
                    (e as? ApiException)?.statusCode ?: 8012,
                    "Immediate Nearby payload failed",
                    e,
                    l,
                    ConnectionFailurePhase.Authenticating,
                )
            }
        }
    }

    private fun sendImmediateLambda4(function: (Any?) -> Unit, o: Any?) {
        function(o)
    }

    /**
     * A null token skips the check; otherwise the current token for the endpoint must match.
     */
    private fun sendImmediateLambda2(bs: ByteArray?, transport: NearbyConnectionsTransport, s: String) =
        bs == null || transport.authTokens[s]?.contentEquals(bs) == true

    private fun sendImmediateLambda3(
        envelope: WireEnvelope?,
        s: String?,
        transport: NearbyConnectionsTransport,
        bs: ByteArray,
        v: Void?
    ) {
        // Sent packets are logged only when both the envelope and the endpoint id are known.
        if (envelope != null && s != null) transport.diagnostics.packetSent(
            s,
            envelope.type,
            bs.size,
            envelope.id
        )
    }

    private companion object
}
