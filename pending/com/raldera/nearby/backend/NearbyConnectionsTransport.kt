package com.raldera.nearby.backend

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.raldera.nearby.call.CallRoute
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

class NearbyConnectionsTransport internal constructor(
    context: Context,
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val notifier: NearbyNotifier,
    private val photoProcessor: PhotoProcessor,
    private val uwbCoordinator: UwbCoordinator,
    private val meshController: MeshController,
    private val relayCoordinator: RelayCoordinator,
    private val diagnostics: DiagnosticsManager
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    /**
     * The application context is kept so the long-lived client and scope never hold a
     * shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val client = Nearby.getConnectionsClient(appContext)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val meshLinkPolicy = MeshLinkPolicy(appContext)

    @Volatile private var advertisingGeneration = 0L
    @Volatile private var advertisingReady = false
    @Volatile private var advertisingStarting = false
    @Volatile private var discoveryGeneration = 0L
    @Volatile private var discoveryReady = false
    @Volatile private var discoveryStarting = false
    private var hardRefreshRequested = false
    @Volatile private var lastSurfaceRefreshAt = 0L
    @Volatile private var started = false
    @Volatile private var surfaceRefreshInProgress = false
    private var surfaceRefreshJob: Job? = null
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
    private val pendingPeerRecoveries = ConcurrentHashMap<String, PendingPeerRecovery>()
    private val payloadSendDeadlineJobs =
        ConcurrentHashMap<String, Job>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingFileReceivedAt = ConcurrentHashMap<PayloadKey, Long>()
    private val incomingUpdates = ConcurrentHashMap<PayloadKey, PayloadTransferUpdate>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val incomingFinalizing = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()
    private val discardedPayloads = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val outgoingPhotos =
        ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val outgoingMeshPhotos =
        ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()
    private val incomingCallStreams = ConcurrentHashMap<PayloadKey, Payload>()
    private val outgoingCallStreams = ConcurrentHashMap<PayloadKey, OutgoingCallStream>()
    private val activePhotoMessages = ConcurrentHashMap.newKeySet<String>()
    private val activeMeshForwards = ConcurrentHashMap<String, ActiveMeshForward>()
    private val pendingDiagnosticPings = ConcurrentHashMap<String, PendingDiagnosticPing>()
    private val recoveryLock = Any()
    private val meshForwardLock = Any()
    private val pendingRecoveryMutex = Mutex()
    private val meshFlushMutex = Mutex()
    private val outboxRetryGate = OutboxRetryGate { System.currentTimeMillis() }
    /**
     * Nearby connects only endpoints using the same service id, so only installs with this package
     * name find each other.
     */
    private val serviceId = appContext.packageName
    private val uwbTransportGeneration = uwbCoordinator.attachTransport(::sendUwbControl)
    private val relayTransportGeneration = relayCoordinator.attachTransport(::sendRelayControl)
    private val callRuntime = CallRuntime.get(appContext)

    override val route = CallRoute.Nearby

    // Payload events are only accepted from the endpoint this callback was registered for.
    private fun payloadCallback(expectedEndpointId: String, endpointEpoch: Long) =
        object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                // Events are ignored unless they come from the endpoint this callback was created
                // for. Other payload types match no branch and are ignored.
                if (endpointId != expectedEndpointId) return
                when (payload.type) {
                    Payload.Type.BYTES -> receiveBytesPayload(endpointId, endpointEpoch, payload)
                    Payload.Type.FILE -> receiveFilePayload(endpointId, endpointEpoch, payload)
                    Payload.Type.STREAM -> receiveCallStream(endpointId, endpointEpoch, payload)
                }
            }

            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
                if (endpointId != expectedEndpointId) return
                handlePayloadTransferUpdate(endpointId, endpointEpoch, update)
            }
        }

    /**
     * This runs after every property above is set, because initializers run in declaration order.
     */
    init {
        callRuntime.attachDirectStreamTransport(this)
        callRuntime.signalRouter.attach(this)
    }

    private fun receiveCallStream(
        endpointId: String,
        endpointEpoch: Long,
        payload: Payload
    ) {
        val session = sessions[endpointId]
        val file = payload.asStream()?.asInputStream()
        val peerId = session?.profile?.deviceId
        val authorized = session?.profile?.capabilities
            ?.contains("call-v1") == true &&
            peerId != null &&
            repository.isFriendAuthorized(peerId)
        var accepted = false
        // A stream is taken only from a peer whose authenticated session advertises "call-v1" and
        // whose device is an authorized friend. Anything else is cancelled and closed at once.
        if (session == null || file == null || !authorized) {
            runCatching { client.cancelPayload(payload.id) }
            payload.close()
            return
        }
        // If the epoch is stale, this block never runs, so accepted stays false and the stream is
        // cancelled below.
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            // Compares by identity, so a session that was replaced after it was read above is
            // refused. At most 8 streams are held in total.
            if (sessions[endpointId] !== session ||
                incomingCallStreams.size >= MaxIncomingCallStreamsGlobal
            ) {
                return@runIfCurrent
            }
            if (incomingCallStreams.keys.count { it.endpointId == endpointId } >=
                MaxCallStreamsPerPeer
            ) {
                return@runIfCurrent
            }
            // A duplicate payload id for the same endpoint and epoch leaves accepted false.
            accepted = incomingCallStreams.putIfAbsent(
                PayloadKey(endpointId, endpointEpoch, payload.id),
                payload
            ) == null
        }
        if (!accepted) {
            runCatching { client.cancelPayload(payload.id) }
            payload.close()
            return
        }
        // The stream is handed over outside the epoch block, and only once it has been recorded.
        callRuntime.receiveAuthenticatedNearbyStream(session.profile.deviceId, payload.id, file)
    }

    private fun receiveFilePayload(
        endpointId: String,
        endpointEpoch: Long,
        payload: Payload
    ) {
        val key = PayloadKey(endpointId, endpointEpoch, payload.id)
        val file = payload.asFile()
        // An unknown size becomes -1, which passes the MaxPhotoBytes check. It is reported as 0
        // total bytes below.
        val declaredSize = file?.size ?: -1L
        var peerId: String? = null
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            // The session must belong to this same epoch, not just to the same endpoint id.
            val session = sessions[endpointId].takeIf {
                it?.endpointEpoch == endpointEpoch
            }
            // A key that was discarded earlier is refused once. Removing it here means a later
            // arrival with the same key is judged again.
            if (discardedPayloads.remove(key)) return@runIfCurrent
            if (session == null || declaredSize > MaxPhotoBytes ||
                incomingFiles.size >= MaxIncomingFilesGlobal ||
                incomingFiles.keys.count { it.endpointId == endpointId } >=
                    MaxIncomingFilesPerPeer
            ) {
                rememberDiscardedPayload(key)
                cleanupIncomingPayload(key, cancel = true)
                return@runIfCurrent
            }
            // peerId is set only when this call stored the payload. Every other path leaves it
            // null.
            val previous = incomingFiles.putIfAbsent(key, payload)
            if (previous == null) {
                incomingFileReceivedAt[key] = System.currentTimeMillis()
                peerId = session.profile.deviceId
            }
        }
        val acceptedPeerId = peerId
        // A stale epoch, a refused payload or a payload already stored all reach this point with a
        // null peer, so the payload is cancelled and closed.
        if (acceptedPeerId == null) {
            runCatching { client.cancelPayload(payload.id) }
            payload.close()
            return
        }
        // Diagnostics use the monotonic clock, while incomingFileReceivedAt above uses wall-clock
        // time.
        val now = SystemClock.elapsedRealtime()
        diagnostics.transferStarted(
            DiagnosticTransfer(
                payloadId = payload.id,
                peerId = acceptedPeerId,
                messageId = null,
                kind = "Photo FILE",
                direction = DiagnosticTransferDirection.Incoming,
                totalBytes = declaredSize.coerceAtLeast(0L),
                firstSeenAtMillis = now,
                updatedAtMillis = now
            )
        )
        // Finalizing runs only after the payload and its receive time are recorded, so a finalizer
        // sees the file.
        tryFinalizePhoto(key)
        tryFinalizeMeshPhoto(key)
    }

    private fun handlePayloadTransferUpdate(
        endpointId: String,
        endpointEpoch: Long,
        update: PayloadTransferUpdate
    ) {
        val key = PayloadKey(endpointId, endpointEpoch, update.payloadId)
        // Progress and the final status reach diagnostics for every update, even from a stale
        // epoch. Only the transfer state itself is gated by the epoch.
        diagnostics.transferProgress(update.payloadId, update.bytesTransferred, update.totalBytes)
        // IN_PROGRESS matches no branch and is recorded only as progress.
        when (update.status) {
            PayloadTransferUpdate.Status.SUCCESS -> {
                diagnostics.transferFinished(update.payloadId)
            }
            PayloadTransferUpdate.Status.FAILURE -> {
                diagnostics.transferFinished(update.payloadId, "Nearby FILE transfer failed")
            }
            PayloadTransferUpdate.Status.CANCELED -> {
                diagnostics.transferFinished(update.payloadId, "Nearby FILE transfer canceled")
            }
        }
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            handleCurrentPayloadTransferUpdate(endpointId, key, update)
        }
    }

    private companion object {
        const val AuthenticationTimeoutMillis = 10000L
        const val ConnectionFallbackMillis = 20000L
        const val ConnectionResultTimeoutMillis = 15000L
        const val DiagnosticPingTimeoutMillis = 5000L
        /**
         * 36 header bytes plus an advertised name of at most 80 bytes gives the 116-byte endpoint
         * info limit.
         */
        const val EndpointHeaderBytes = 36
        const val EndpointVersion: Byte = 1
        const val FileCopyBufferBytes = 65536
        const val HelloRetryMillis = 3000L
        const val MagicFirst: Byte = 79
        const val MagicSecond: Byte = 71
        const val MaxAdvertisedNameBytes = 80
        const val MaxCallStreamsPerPeer = 2
        const val MaxDiscardedPayloadIds = 64
        const val MaxEndpointInfoBytes = 116
        const val MaxIgnoredPhotoIds = 64
        const val MaxIncomingCallStreamsGlobal = 8
        const val MaxIncomingFilesGlobal = 4
        const val MaxIncomingFilesPerPeer = 2
        /**
         * 8 MiB. MinimumFreeSpaceReserve is 32 MiB.
         */
        const val MaxPhotoBytes = 8388608L
        const val MaxStagedPhotoBindings = 32
        const val MaxStagedPhotoMetadata = 32
        const val MeshHopAckTimeoutMillis = 30000L
        const val MeshPhotoAckTimeoutMillis = 180000L
        const val MeshTag = "OffgridMesh"
        const val MinimumFreeSpaceReserve = 33554432L
        const val NearbyAlertCooldownMillis = 300000L
        const val OutboxAckRetryMillis = 30000L
        const val OutboxRetryMillis = 15000L
        const val PayloadSendTaskTimeoutMillis = 20000L
        const val PendingPeerRefreshDelayMillis = 30000L
        const val PhotoOutboxAckRetryMillis = 180000L
        /**
         * 900000 ms is 15 minutes. MeshPhotoAckTimeoutMillis is 3 minutes.
         */
        const val PhotoTransferTimeoutMillis = 900000L
        const val StartRetryMillis = 5000L
        const val SurfaceRefreshCooldownMillis = 30000L
        const val SurfaceRefreshSettleMillis = 350L
        const val Tag = "OffgridNearby"
    }
}
