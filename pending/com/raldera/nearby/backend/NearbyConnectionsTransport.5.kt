package com.raldera.nearby.backend

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NearbyConnectionsTransport(
    context: Context,
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val diagnostics: DiagnosticsManager
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {

    @Volatile private var advertisingGeneration = 0L
    @Volatile private var advertisingReady = false
    @Volatile private var advertisingStarting = false
    @Volatile private var discoveryGeneration = 0L
    @Volatile private var discoveryReady = false
    @Volatile private var discoveryStarting = false
    private var hardRefreshRequested = false
    @Volatile private var lastSurfaceRefreshAt = 0L
    private var surfaceRefreshJob: Job? = null

    private val client: ConnectionsClient = Nearby.getConnectionsClient(context.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    internal val endpointLifecycles = EndpointLifecycleEpochs()
    private val transportOperations = TransportOperationGate()

    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val requestedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val expectedDisconnects = ConcurrentHashMap.newKeySet<EndpointEpochKey>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val recoveryLock = Any()
    @Volatile private var started = false
    @Volatile private var surfaceRefreshInProgress = false

    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated
    }

    private fun reportStartFailure(operation: String, error: Throwable) {
        val apiStatus = (error as? ApiException)?.statusCode
        val detail = if (error is ApiException) {
            ConnectionsStatusCodes.getStatusCodeString(error.statusCode)
        } else {
            error.message ?: error.javaClass.simpleName
        }
        Log.e("OffgridNearby", "Nearby $operation failed: $detail", error)
        // Any operation name other than "advertising" is reported as discovery.
        if (operation == "advertising") {
            diagnostics.advertisingState(active = false, permissionGranted = false, error = detail)
        } else {
            diagnostics.discoveryState(active = false, permissionGranted = false, error = detail)
        }
        repository.setTransportState(TransportState.Error, "Nearby $operation failed: $detail")

        // These status codes call for a surface refresh instead of a delayed retry.
        val nonRecoverable =
            apiStatus == 8007 ||
            apiStatus == 8009 ||
            apiStatus == 8001 ||
            apiStatus == 8002
        if (nonRecoverable) {
            // A hard reset is used only for 8009 with no authenticated sessions, so live sessions
            // survive the other codes.
            scheduleSurfaceRefresh("$operation failed: $detail", hardReset = apiStatus == 8009 && sessions.isEmpty())
            return
        }

        // Other failures, including those with no ApiException status, retry after 5 s, but only
        // if still started and the surface has not come up meanwhile.
        scope.launch {
            delay(5_000)
            if (started && operation == "advertising" && !advertisingReady) {
                startAdvertising()
            } else if (started && operation == "discovery" && !discoveryReady) {
                startDiscovery()
            }
        }
    }

    private fun scheduleSurfaceRefresh(reason: String, minimumDelayMillis: Long = 0L, hardReset: Boolean = false) {
        if (!started) return
        diagnostics.recovery(reason, app = false)
        val job = synchronized(recoveryLock) {
            // The hard-reset flag is set before the pending-job check, so a hard request arriving
            // while a soft refresh waits upgrades that job rather than being dropped.
            if (hardReset) hardRefreshRequested = true
            // This return leaves scheduleSurfaceRefresh itself, so only one refresh job exists at
            // a time.
            if (surfaceRefreshJob != null) return
            val now = SystemClock.elapsedRealtime()
            // Refreshes are spaced at least 30 s apart unless a hard reset is asked for. With the
            // last refresh at 100_000 ms and now at 110_000 ms, the wait is 20_000 ms; past 30 s
            // it clamps to 0.
            val throttle = if (hardReset) 0L else (lastSurfaceRefreshAt + 30_000L - now).coerceAtLeast(0L)
            val effective = maxOf(throttle, minimumDelayMillis.coerceAtLeast(0L))
            // The job starts lazily so surfaceRefreshJob is assigned under the lock before its
            // body can run and clear it in finally.
            val launched = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    delay(effective)
                    // The flag is read and cleared after the delay, picking up any hard request
                    // made while waiting.
                    val shouldHardReset = synchronized(recoveryLock) {
                        val value = hardRefreshRequested
                        hardRefreshRequested = false
                        value
                    }
                    performSurfaceRefresh(reason, shouldHardReset)
                } finally {
                    synchronized(recoveryLock) { surfaceRefreshJob = null }
                }
            }
            surfaceRefreshJob = launched
            launched
        }
        job.start()
    }

    private suspend fun performSurfaceRefresh(reason: String, hardReset: Boolean) {
        if (!started) return
        val label = if (hardReset) "Resetting Nearby topology" else "Refreshing Nearby discovery surfaces"
        Log.w("OffgridNearby", "$label: $reason")
        diagnostics.recovery("$label: $reason", app = true)
        repository.setTransportState(TransportState.Starting, if (hardReset) "Resetting nearby connections…" else "Refreshing Bluetooth + Wi-Fi discovery…")
        synchronized(this) {
            // While this flag is set, requestConnection refuses new outgoing connections. It is
            // cleared only after the quiet interval, and stays set if the transport stopped
            // meanwhile.
            surfaceRefreshInProgress = true
            advertisingGeneration += 1
            discoveryGeneration += 1
            advertisingStarting = false
            discoveryStarting = false
            advertisingReady = false
            discoveryReady = false
        }
        runCatching { client.stopAdvertising() }
        runCatching { client.stopDiscovery() }
        if (hardReset) {
            // Holding transportOperations keeps requestConnection from starting a request while
            // endpoints are torn down.
            synchronized(transportOperations) {
                if (started) {
                    // The endpoint set is collected before cleanup, because cleanupEndpoint may
                    // remove ids from these same maps.
                    val endpoints = (endpointHints.keys + authTokens.keys + requestedEndpoints + connectedEndpoints +
                        sessions.keys + incomingFiles.keys.map { it.endpointId } + outgoingPhotos.keys.map { it.endpointId }).toSet()
                    // Each connected or session endpoint is recorded with its current epoch before
                    // stopAllEndpoints, so disconnects caused by this reset can be matched to that
                    // epoch.
                    connectedEndpoints.forEach { endpointId ->
                        endpointLifecycles.current(endpointId)?.let { expectedDisconnects.add(EndpointEpochKey(endpointId, it)) }
                    }
                    sessions.values.forEach { session ->
                        expectedDisconnects.add(EndpointEpochKey(session.endpointId, session.endpointEpoch))
                    }
                    runCatching { client.stopAllEndpoints() }
                    endpoints.forEach { endpointId ->
                        cleanupEndpoint(endpointId, clearHint = true)
                    }
                }
            }
        } else {
            // A soft refresh drops only negotiating state, passing each endpoint's epoch captured
            // now.
            endpointHints.keys.map { it to endpointLifecycles.current(it) }.forEach { (endpointId, endpointEpoch) ->
                cleanupNegotiatingEndpoint(endpointId, endpointEpoch)
            }
        }
        // Short quiet interval before the discovery surfaces are recreated.
        delay(350)
        if (!started) return
        surfaceRefreshInProgress = false
        startAdvertising()
        startDiscovery()
    }

    private fun requestConnection(endpointId: String) {
        synchronized(transportOperations) {
            val peerEndpoint = endpointHints[endpointId] ?: return
            val hintSeenAt = endpointHintSeenAt[endpointId] ?: 0L
            if (!NearbyRecoveryPolicy.isHintFresh(hintSeenAt, SystemClock.elapsedRealtime())) {
                retireEndpoint(endpointId)
                scheduleSurfaceRefresh("discarded stale endpoint hint")
                return
            }
            // Matched by device id, so a peer already in session under another endpoint id is not
            // connected twice.
            if (sessions.values.any { it.profile.deviceId == peerEndpoint.deviceId }) return
            if (repository.isPeerBlocked(peerEndpoint.deviceId)) return
            if (!started || surfaceRefreshInProgress || endpointId in connectedEndpoints || authTokens.containsKey(endpointId)) return
            // add returns false when a request for this endpoint is already outstanding.
            if (!requestedEndpoints.add(endpointId)) return
            // The epoch is taken before the deadline and the request, so every later failure
            // report carries the epoch it belongs to.
            val connectEpoch = endpointLifecycles.begin(endpointId) {}
            diagnostics.connectionInitiated(peerEndpoint.deviceId, peerEndpoint.displayName, endpointId, incoming = false)
            scheduleConnectionResultDeadline(endpointId, connectEpoch)
            val connectionOptions = ConnectionOptions.Builder()
                .setConnectionType(0)
                .build()
            // Synchronous throws and asynchronous task failures both go to handleConnectionFailure
            // as Negotiating.
            runCatching {
                client.requestConnection(
                    encodeEndpointInfo(identityManager.profile),
                    endpointId,
                    connectionCallback(),
                    connectionOptions
                )
            }.onSuccess { connectionTask ->
                connectionTask.addOnFailureListener { error ->
                    handleConnectionFailure(
                        endpointId = endpointId,
                        code = (error as? ApiException)?.statusCode,
                        message = "Nearby connection request failed",
                        cause = error,
                        expectedGeneration = connectEpoch,
                        phase = ConnectionFailurePhase.Negotiating
                    )
                }
            }.onFailure { error ->
                handleConnectionFailure(
                    endpointId = endpointId,
                    code = (error as? ApiException)?.statusCode,
                    message = "Nearby connection request threw",
                    cause = error,
                    expectedGeneration = connectEpoch,
                    phase = ConnectionFailurePhase.Negotiating
                )
            }
        }
    }

    private companion object
}
