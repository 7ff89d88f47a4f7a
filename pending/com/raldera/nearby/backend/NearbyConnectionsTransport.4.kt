package com.raldera.nearby.backend

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionType
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.raldera.nearby.call.CallRoute
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class NearbyConnectionsTransport(
    applicationContext: Context,
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val uwbCoordinator: UwbCoordinator,
    private val meshController: MeshController,
    private val relayCoordinator: RelayCoordinator,
    private val diagnostics: DiagnosticsManager,
    private val callRuntime: CallRuntime,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private val client: ConnectionsClient = Nearby.getConnectionsClient(applicationContext)
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Written under the lock but read by task listeners, which run outside it.
     */
    @Volatile
    private var started = false
    private val uwbTransportGeneration = 0L
    private val relayTransportGeneration = 0L

    private val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val endpointLifecycles = EndpointLifecycleEpochs()
    private val transportOperations = TransportOperationGate()
    private val incomingConnections = ConcurrentHashMap<String, Boolean>()
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val requestedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val expectedDisconnects = ConcurrentHashMap.newKeySet<EndpointEpochKey>()
    private val flushingPeers = ConcurrentHashMap.newKeySet<String>()
    private val authenticationJobs = ConcurrentHashMap<String, Job>()
    private val requestDeadlineJobs = ConcurrentHashMap<String, Job>()
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    private val endpointBandwidth = ConcurrentHashMap<String, NearbyLinkQuality>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingUpdates = ConcurrentHashMap<PayloadKey, PayloadTransferUpdate>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()
    private val discardedPayloads = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val outgoingMeshPhotos = ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()
    private val incomingCallStreams = ConcurrentHashMap<PayloadKey, Payload>()
    private val outgoingCallStreams = ConcurrentHashMap<PayloadKey, OutgoingCallStream>()
    private val activeMeshForwards = ConcurrentHashMap<String, ActiveMeshForward>()
    private val pendingDiagnosticPings = ConcurrentHashMap<String, PendingDiagnosticPing>()

    private val serviceId = "com.raldera.nearby.lab"
    private val recoveryLock = Any()

    private val outboxRetryGate = OutboxRetryGate()
    private val pendingPeerRecoveries = ConcurrentHashMap<String, PendingPeerRecovery>()
    private val payloadSendDeadlineJobs = ConcurrentHashMap<String, Job>()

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

    /**
     * Read and written under recoveryLock, not under this object's lock.
     */
    private var surfaceRefreshJob: Job? = null
    private var hardRefreshRequested = false

    @Volatile
    private var surfaceRefreshInProgress = false

    /**
     * Holds this object's lock and then transportOperations, so a start method, which locks only
     * this object, can never interleave with teardown.
     */
    @Synchronized
    fun stop() {
        synchronized(transportOperations) {
            // When already stopped, only the scope and the attachments are released. State and
            // maps are left alone, so a repeated stop() is harmless.
            if (!started) {
                scope.cancel()
                uwbCoordinator.detachTransport(uwbTransportGeneration)
                relayCoordinator.detachTransport(relayTransportGeneration)
                callRuntime.attachDirectStreamTransport(null)
                callRuntime.signalRouter.detach(
                    CallRoute.Nearby,
                    this,
                )
                return
            }
            started = false
            diagnostics.advertisingState(false, false)
            diagnostics.discoveryState(false, false)
            // Bumping the generations makes pending start callbacks stale.
            advertisingGeneration += 1L
            discoveryGeneration += 1L
            // The refresh fields are guarded by recoveryLock rather than this object's lock.
            // Clearing surfaceRefreshInProgress here lets a later start run again.
            synchronized(recoveryLock) {
                surfaceRefreshJob?.cancel()
                surfaceRefreshJob = null
                hardRefreshRequested = false
                surfaceRefreshInProgress = false
            }
            // Each client call is wrapped on its own, so one throwing does not skip the rest of
            // the teardown.
            runCatching { client.stopAdvertising() }
            runCatching { client.stopDiscovery() }
            runCatching { client.stopAllEndpoints() }
            endpointLifecycles.clear()
            // These are snapshots because cleanup removes entries from the maps being walked.
            incomingFiles.keys.toList().forEach { key ->
                cleanupIncomingPayload(
                    key,
                    cancel = true,
                )
            }
            incomingCallStreams.entries.toList().forEach { (key, payload) ->
                if (incomingCallStreams.remove(key, payload)) {
                    runCatching { client.cancelPayload(payload.id) }
                    payload.close()
                }
            }
            outgoingCallStreams.entries.toList().forEach { (payloadId, outgoing) ->
                finishOutgoingCallStream(
                    key = payloadId,
                    outgoing = outgoing,
                    cancel = true,
                    notifyFailure = false,
                )
            }
            outgoingPhotos.keys.toList().forEach(::abortOutgoingPhoto)
            outgoingMeshPhotos.keys.toList().forEach(::abortOutgoingMeshPhoto)
            activeMeshForwards.values.forEach { active ->
                active.timeout?.cancel()
            }
            activeMeshForwards.clear()
            pendingDiagnosticPings.values.forEach { ping ->
                ping.timeout.cancel()
            }
            pendingDiagnosticPings.clear()
            incomingPhotoMetadata.clear()
            incomingPhotoBindings.clear()
            incomingMeshBindings.clear()
            incomingUpdates.clear()
            ignoredPhotos.clear()
            discardedPayloads.clear()
            // Several endpoints can carry the same device id. distinct() reports each peer lost
            // once, and this must run before sessions is cleared.
            sessions.values.map { it.profile.deviceId }.distinct().forEach { peerId ->
                repository.lostPeer(peerId)
                uwbCoordinator.onPeerDisconnected(peerId)
                relayCoordinator.onDisconnected(peerId)
            }
            endpointHints.clear()
            authTokens.clear()
            incomingConnections.clear()
            sessions.clear()
            requestedEndpoints.clear()
            connectedEndpoints.clear()
            expectedDisconnects.clear()
            flushingPeers.clear()
            authenticationJobs.values.forEach { it.cancel() }
            authenticationJobs.clear()
            requestDeadlineJobs.values.forEach { it.cancel() }
            requestDeadlineJobs.clear()
            endpointHintSeenAt.clear()
            endpointBandwidth.clear()
            outboxRetryGate.retainPending(emptySet())
            pendingPeerRecoveries.clear()
            payloadSendDeadlineJobs.values.forEach { it.cancel() }
            payloadSendDeadlineJobs.clear()
            // The scope is cancelled after its jobs are cancelled one by one. A cancelled scope
            // starts no new coroutines, so nothing launched later in it runs.
            scope.cancel()
            uwbCoordinator.detachTransport(uwbTransportGeneration)
            relayCoordinator.detachTransport(relayTransportGeneration)
            callRuntime.attachDirectStreamTransport(null)
            callRuntime.signalRouter.detach(
                CallRoute.Nearby,
                this,
            )
            // Stopped is published only after every route is detached.
            repository.setTransportState(TransportState.Stopped, "Nearby discovery stopped")
            meshController.prune()
        }
    }

    @Synchronized
    private fun startAdvertising() {
        // Refuses to overlap a pending start or a surface refresh. Either one would leave two
        // listeners racing for the same generation.
        if (!started || advertisingStarting || surfaceRefreshInProgress) return
        // With a generation of 4, this attempt takes 5. If stop() then bumps it to 6, the
        // listeners of attempt 5 fail the check and do nothing.
        val generation = advertisingGeneration + 1L
        advertisingGeneration = generation
        advertisingStarting = true
        // Cleared before the attempt, so publishActiveIfReady cannot report Active from an earlier
        // success.
        advertisingReady = false
        diagnostics.advertisingState(false, true)
        val options = AdvertisingOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER)
            .setConnectionType(ConnectionType.BALANCED)
            .build()
        runCatching {
            client.startAdvertising(
                encodeEndpointInfo(identityManager.profile),
                serviceId,
                connectionCallback(),
                options,
            )
        }.onSuccess { task ->
            task.addOnSuccessListener {
                // Ignore results of an older start attempt or of one made before stop().
                if (started && generation == advertisingGeneration) {
                    // Clearing the starting flag lets a later startAdvertising() try again.
                    advertisingStarting = false
                    advertisingReady = true
                    diagnostics.advertisingState(true, false)
                    diagnostics.record(
                        DiagnosticCategory.Radio,
                        "advertising_active",
                        "Nearby advertising active · P2P_CLUSTER · BALANCED",
                    )
                    publishActiveIfReady()
                }
            }
            task.addOnFailureListener { error ->
                if (started && generation == advertisingGeneration) {
                    advertisingStarting = false
                    reportStartFailure("advertising", error)
                }
            }
        }.onFailure { error ->
            if (started && generation == advertisingGeneration) {
                advertisingStarting = false
                reportStartFailure("advertising", error)
            }
        }
    }

    @Synchronized
    private fun startDiscovery() {
        // Same guard as advertising. Both must have succeeded before the transport counts as
        // Active.
        if (!started || discoveryStarting || surfaceRefreshInProgress) return
        // Discovery keeps its own counter, so restarting one radio never invalidates the other's
        // pending result.
        val generation = discoveryGeneration + 1L
        discoveryGeneration = generation
        discoveryStarting = true
        discoveryReady = false
        diagnostics.discoveryState(false, true)
        val options = DiscoveryOptions.Builder()
            .setStrategy(Strategy.P2P_CLUSTER)
            .build()
        runCatching {
            client.startDiscovery(serviceId, discoveryCallback(generation), options)
        }.onSuccess { task ->
            task.addOnSuccessListener {
                // Ignore results of an older start attempt or of one made before stop().
                if (started && generation == discoveryGeneration) {
                    discoveryStarting = false
                    discoveryReady = true
                    diagnostics.discoveryState(true, false)
                    diagnostics.record(
                        DiagnosticCategory.Discovery,
                        "discovery_active",
                        "Nearby discovery active · P2P_CLUSTER",
                    )
                    publishActiveIfReady()
                }
            }
            task.addOnFailureListener { error ->
                if (started && generation == discoveryGeneration) {
                    discoveryStarting = false
                    reportStartFailure("discovery", error)
                }
            }
        }.onFailure { error ->
            if (started && generation == discoveryGeneration) {
                discoveryStarting = false
                reportStartFailure("discovery", error)
            }
        }
    }

    /**
     * Both success listeners call this. Whichever finishes second publishes Active.
     */
    private fun publishActiveIfReady() {
        // Listeners run outside the lock, so started is checked again; a stop() that raced in
        // wins.
        if (started && advertisingReady && discoveryReady) {
            repository.setTransportState(TransportState.Active, "Bluetooth + Wi-Fi discovery ready")
        }
    }

}
