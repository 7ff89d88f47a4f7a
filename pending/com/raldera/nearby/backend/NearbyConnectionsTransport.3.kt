package com.raldera.nearby.backend

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NearbyConnectionsTransport(
    context: Context,
    internal val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    internal val diagnostics: DiagnosticsManager,
    internal val scope: CoroutineScope,
    private val meshLinkPolicy: MeshLinkPolicy,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    @Volatile
    internal var discoveryGeneration: Long = 0L

    @Volatile
    internal var started: Boolean = false

    private val appContext: Context = context.applicationContext
    internal val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    internal val authTokens = ConcurrentHashMap<String, ByteArray>()
    internal val endpointLifecycles = EndpointLifecycleEpochs()
    private val transportOperations = TransportOperationGate()
    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    internal val requestedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    internal val connectedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()

    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated,
    }

    private fun discoveryCallback(generation: Long) = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Callbacks from an earlier discovery pass keep their captured generation; once
            // discovery restarts or the transport stops, they drop every event.
            if (!started || generation != discoveryGeneration) return
            val peer = decodeEndpointInfo(info.endpointInfo) ?: return
            if (peer.deviceId == identityManager.profile.deviceId) return
            if (!meshLinkPolicy.allows(peer.deviceId)) {
                Log.i(TAG, "Debug topology blocked direct link to ${peer.deviceId.take(8)}")
                return
            }

            // A rotated endpoint id with the same app identity replaces its earlier
            // advertisement; never treat both ids as separate devices.
            endpointHints.entries
                .filter { it.key != endpointId && it.value.deviceId == peer.deviceId }
                .map { it.key to endpointLifecycles.current(it.key) }
                .forEach { (staleId, epoch) ->
                    cleanupNegotiatingEndpoint(staleId, epoch) {
                        // Rechecked at cleanup time, because the stale id may have been
                        // re-advertised by a different device since the filter ran.
                        endpointHints[staleId]?.deviceId == peer.deviceId
                    }
                }
            endpointHints[endpointId] = peer
            // Monotonic clock, so hint ages are unaffected by wall-clock changes.
            endpointHintSeenAt[endpointId] = SystemClock.elapsedRealtime()
            diagnostics.endpointFound(peer.deviceId, peer.displayName, endpointId, endpointHints.size)
            if (!repository.isPeerBlocked(peer.deviceId)) {
                // Use a deterministic tie-breaker to avoid symmetric mutual connect races.
                val localShouldConnect = identityManager.profile.deviceId.compareTo(peer.deviceId) < 0
                if (localShouldConnect) {
                    requestConnection(endpointId)
                } else {
                    scope.launch { negotiateDiscoveredEndpoint(generation, endpointId, peer) }
                }
            }
        }

        override fun onEndpointLost(endpointId: String) {
            if (!started || generation != discoveryGeneration) return
            val negotiationGeneration = endpointLifecycles.current(endpointId)
            val deviceId = endpointHints[endpointId]?.deviceId
            // Reported count excludes the lost endpoint and is floored at zero.
            diagnostics.endpointLost(deviceId, endpointId, (endpointHints.size - 1).coerceAtLeast(0))
            if (negotiationGeneration != null) {
                // Acts only if no newer lifecycle began for this id after the epoch was read
                // above.
                endpointLifecycles.runIfCurrent(endpointId, negotiationGeneration) {
                    // Live connections are left alone; a pending negotiation is failed, anything else is cleaned up.
                    if (endpointId !in connectedEndpoints && !sessions.containsKey(endpointId)) {
                        // With no pending request and no auth token, negotiation never started, so
                        // plain cleanup is enough.
                        if (endpointId !in requestedEndpoints && !authTokens.containsKey(endpointId)) {
                            cleanupEndpoint(endpointId, negotiationGeneration, true)
                        } else {
                            handleConnectionFailure(
                                endpointId,
                                8011,
                                "Endpoint was lost during connection negotiation",
                                null,
                                negotiationGeneration,
                                ConnectionFailurePhase.Negotiating,
                            )
                        }
                    }
                }
                return
            }
            // With no epoch, state is retired only while the endpoint stays inactive and holds no
            // connection or session.
            endpointLifecycles.runIfInactive(endpointId) {
                if (endpointId !in connectedEndpoints && !sessions.containsKey(endpointId)) {
                    retireEndpointState(endpointId)
                }
            }
        }
    }

    @Synchronized
    fun start() {
        // Held together with the method's own lock, so the started check and the startup sequence
        // run as one step.
        synchronized(transportOperations) {
            if (started) return
            if (!NearbyPermissions.hasTransportPermissions(appContext)) {
                diagnostics.record(
                    DiagnosticCategory.Permission,
                    "transport_permission_missing",
                    "Nearby permissions are missing",
                    DiagnosticSeverity.Error,
                )
                repository.setTransportState(
                    TransportState.PermissionRequired,
                    "Allow Nearby devices to start discovery.",
                )
                // Started stays false, so a later start() tries again once permission is granted.
                return
            }
            // Set before advertising and discovery begin, because their callbacks ignore events
            // while started is false.
            started = true
            diagnostics.record(DiagnosticCategory.Radio, "transport_started", "Nearby transport starting")
            repository.setTransportState(TransportState.Starting, "Starting Bluetooth + Wi-Fi discovery\u2026")
            startAdvertising()
            startDiscovery()
            observeOutbox()
            observeBlockedPeers()
            observeProfile()
            startRetryLoop()
        }
    }

    companion object {
        private const val TAG = "OffgridNearby"
    }
}
