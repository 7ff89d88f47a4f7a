package com.raldera.nearby.backend

import android.annotation.SuppressLint
import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.BandwidthInfo
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionType
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.google.android.gms.tasks.Task
import com.raldera.nearby.call.CallRoute
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignal
import com.raldera.nearby.call.CallSignalCodec
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.CallStreamHandle
import com.raldera.nearby.call.DirectCallStreamTransport
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the diagnostics control, the direct call-stream transport and a call-signal path for
 * the Nearby route at once. Radio calls are made without a local permission check; start() checks
 * NearbyPermissions first and leaves started false when they are missing, and most of the other
 * entry points return early while started is false.
 */
@SuppressLint("MissingPermission")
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
    private val appContext = context.applicationContext
    /**
     * A single ConnectionsClient serves advertising, discovery, connection handling and every
     * payload send and cancel in this class.
     */
    private val client = Nearby.getConnectionsClient(appContext)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings (observers,
     * retry loop, deadlines); stop() cancels the whole scope, which ends all of them together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val meshLinkPolicy = MeshLinkPolicy(appContext)

    /**
     * Each start attempt increments its generation and the Task listeners compare the value they
     * captured, so a late success or failure from an older attempt, or one made before stop(),
     * changes nothing. The Starting flags keep a second start from overlapping a pending one, and
     * the Ready flags feed publishActiveIfReady and the retry loop.
     */
    @Volatile private var advertisingGeneration = 0L
    @Volatile private var advertisingReady = false
    @Volatile private var advertisingStarting = false
    @Volatile private var discoveryGeneration = 0L
    @Volatile private var discoveryReady = false
    @Volatile private var discoveryStarting = false
    /**
     * Not volatile; it is read and written only inside synchronized(recoveryLock).
     */
    private var hardRefreshRequested = false
    /**
     * elapsedRealtime of the last refresh that actually ran; scheduleSurfaceRefresh uses it to
     * keep soft refreshes at least SurfaceRefreshCooldownMillis apart.
     */
    @Volatile private var lastSurfaceRefreshAt = 0L
    @Volatile private var started = false
    /**
     * While true, startAdvertising, startDiscovery, requestConnection and onConnectionInitiated
     * all refuse to act, so nothing new is set up while the surfaces are being torn down.
     */
    @Volatile private var surfaceRefreshInProgress = false
    /**
     * At most one pending or running refresh job; it is read and replaced only under recoveryLock,
     * and the job clears it when it finishes.
     */
    private var surfaceRefreshJob: Job? = null
    /**
     * Endpoint id to the peer decoded from its advertisement; after a verified HELLO the entry is
     * overwritten with the authenticated device id and display name.
     */
    private val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    /**
     * Raw Nearby auth token copied at connection initiation; HELLO creation and verification are
     * bound to it, and a missing or replaced token makes any pending HELLO send or check fail.
     */
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val endpointLifecycles = EndpointLifecycleEpochs()
    /**
     * Plain monitor object: start, stop, connection initiation, connection requests, hard resets
     * and every payload issue synchronize on it so they cannot interleave.
     */
    private val transportOperations = TransportOperationGate()
    /**
     * Whether Nearby reported the link as incoming; the tie-break in completeHelloAuthentication
     * uses it when two links reach the same peer.
     */
    private val incomingConnections = ConcurrentHashMap<String, Boolean>()
    /**
     * Endpoint id to the session created after a verified HELLO; many checks compare the stored
     * object by identity (===), so work captured for an older session becomes stale as soon as the
     * entry is replaced or removed.
     */
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    /**
     * Endpoints this side asked to connect to and that have no result yet; add() returning false
     * is the guard against a second request for the same endpoint.
     */
    private val requestedEndpoints = ConcurrentHashMap.newKeySet<String>()
    /**
     * Endpoints whose connection result was STATUS_OK; they may still lack a session while the
     * HELLO exchange is running.
     */
    private val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
    /**
     * Local disconnects recorded by endpoint and epoch, so onDisconnected can tell them from a
     * peer dropping away and skip a second cleanup.
     */
    private val expectedDisconnects = ConcurrentHashMap.newKeySet<EndpointEpochKey>()
    /**
     * Peers with an outbox flush already claimed; flushPeer claims by add() and every exit path of
     * the flush removes the entry again.
     */
    private val flushingPeers = ConcurrentHashMap.newKeySet<String>()
    private val authenticationJobs = ConcurrentHashMap<String, Job>()
    private val requestDeadlineJobs = ConcurrentHashMap<String, Job>()
    /**
     * elapsedRealtime when each hint was last seen or confirmed; NearbyRecoveryPolicy.isHintFresh
     * decides from it whether a connection request may still use the hint.
     */
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    /**
     * Bandwidth reported before or during a session; it seeds the link quality passed to
     * repository.authenticatePeer.
     */
    private val endpointBandwidth = ConcurrentHashMap<String, NearbyLinkQuality>()
    /**
     * Per peer with queued outbox items but no session: when it went missing, when the last
     * surface refresh was asked for it, and how many times, which drives pendingRecoveryDelay.
     */
    private val pendingPeerRecoveries = ConcurrentHashMap<String, PendingPeerRecovery>()
    /**
     * Keyed by outbox message id, so a new send for the same message replaces and cancels the
     * earlier deadline job.
     */
    private val payloadSendDeadlineJobs =
        ConcurrentHashMap<String, Job>()
    /**
     * Incoming FILE payloads accepted under a session; a photo is finalized only when its file,
     * SUCCESS update, binding and metadata are all present.
     */
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    /**
     * Wall-clock time of the last receipt or progress for each incoming file;
     * pruneStalePhotoTransfers cancels files idle for PhotoTransferTimeoutMillis.
     */
    private val incomingFileReceivedAt = ConcurrentHashMap<PayloadKey, Long>()
    private val incomingUpdates = ConcurrentHashMap<PayloadKey, PayloadTransferUpdate>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    /**
     * Keys whose finalize coroutine was already launched; add() returning false stops a second
     * launch when several events complete the same photo.
     */
    private val incomingFinalizing = ConcurrentHashMap.newKeySet<PayloadKey>()
    /**
     * Photo keys declined for this link, with the time they were declined; later bindings for them
     * are cancelled, and entries expire after PhotoTransferTimeoutMillis.
     */
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()
    /**
     * Bounded set of payload keys already refused, so a FILE that arrives after its binding was
     * rejected is declined instead of staged.
     */
    private val discardedPayloads = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val outgoingPhotos =
        ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val outgoingMeshPhotos =
        ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()
    private val incomingCallStreams = ConcurrentHashMap<PayloadKey, Payload>()
    private val outgoingCallStreams = ConcurrentHashMap<PayloadKey, OutgoingCallStream>()
    /**
     * Message ids with a photo send in flight; removal signals the send chain in
     * sendPhotoOutboxItem to stop after its current step.
     */
    private val activePhotoMessages = ConcurrentHashMap.newKeySet<String>()
    /**
     * Peer device id to the single mesh forward in flight toward it; changes go through
     * meshForwardLock.
     */
    private val activeMeshForwards = ConcurrentHashMap<String, ActiveMeshForward>()
    private val pendingDiagnosticPings = ConcurrentHashMap<String, PendingDiagnosticPing>()
    private val recoveryLock = Any()
    private val meshForwardLock = Any()
    /**
     * Serializes recoverPendingOutbox so retry-loop and outbox-kick runs never overlap and the
     * PendingPeerRecovery counters are changed by one run at a time.
     */
    private val pendingRecoveryMutex = Mutex()
    /**
     * Serializes flushMesh passes so meshController.syncLocalOutbox and forward reservation happen
     * in one pass at a time.
     */
    private val meshFlushMutex = Mutex()
    /**
     * Per-message send cooldown measured with elapsedRealtime; sendOutboxItem asks it before
     * resending an item that has not been acknowledged.
     */
    private val outboxRetryGate = OutboxRetryGate(SystemClock::elapsedRealtime)
    /**
     * The package name is the Nearby service id, so only devices running this same package
     * advertise and discover each other.
     */
    private val serviceId = appContext.packageName
    /**
     * Both coordinators send through sendEphemeral; the returned generations are handed back on
     * detach in stop().
     */
    private val uwbTransportGeneration = uwbCoordinator.attachTransport(::sendEphemeral)
    private val relayTransportGeneration = relayCoordinator.attachTransport(::sendEphemeral)
    private val callRuntime = CallRuntime.get(appContext)

    override val route = CallRoute.Nearby

    /**
     * Builds a payload listener tied to one endpoint id and epoch; a payload from any other
     * endpoint, or from this endpoint after its epoch was replaced, is cancelled and closed
     * instead of being processed.
     */
    private fun payloadCallback(expectedEndpointId: String, endpointEpoch: Long) =
        object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                if (
                    endpointId != expectedEndpointId ||
                    !endpointLifecycles.isCurrent(endpointId, endpointEpoch)
                ) {
                    runCatching { client.cancelPayload(payload.id) }
                    payload.close()
                    return
                }
                // BYTES go to packet decoding, FILE to photo staging and STREAM to call audio;
                // every other payload type is rejected.
                when (payload.type) {
                    Payload.Type.BYTES -> receiveBytesPayload(endpointId, endpointEpoch, payload)
                    Payload.Type.FILE -> receiveFilePayload(endpointId, endpointEpoch, payload)
                    Payload.Type.STREAM -> receiveCallStream(endpointId, endpointEpoch, payload)
                    else -> {
                        // Unsupported payload kinds are rejected
                        runCatching { client.cancelPayload(payload.id) }
                        payload.close()
                    }
                }
            }

            // Only the endpoint id is filtered here; handlePayloadTransferUpdate still reports
            // diagnostics for a stale epoch and then checks the epoch before touching transfer
            // state.
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
                if (endpointId != expectedEndpointId) return
                handlePayloadTransferUpdate(endpointId, endpointEpoch, update)
            }
        }

    /**
     * A BYTES payload with no byte array is dropped; decoding runs on the IO scope because
     * handlePacket suspends on repository initialization.
     */
    private fun receiveBytesPayload(endpointId: String, endpointEpoch: Long, payload: Payload) {
        val bytes = payload.asBytes() ?: return
        scope.launch { handlePacket(endpointId, endpointEpoch, bytes) }
    }

    /**
     * Registers this object with the call runtime as both the direct stream transport and a signal
     * path; stop() detaches both.
     */
    init {
        callRuntime.attachDirectStreamTransport(this)
        callRuntime.signalRouter.attach(this)
    }

    /**
     * Accepts a call audio STREAM only from an authenticated peer that advertises call-v1 and is
     * friend-authorized, and only while at most 8 incoming streams exist in all and fewer than 2
     * from this endpoint. For example, a third stream from an endpoint already holding two is
     * cancelled and closed.
     */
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
        if (session == null || file == null || !authorized) {
            runCatching { client.cancelPayload(payload.id) }
            payload.close()
            return
        }
        // The capacity checks and the insert run under the current epoch, and the session is
        // compared by identity, so a link replaced meanwhile cannot register a stream.
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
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
        // The stream reaches the call runtime under the authenticated device id only after it is
        // recorded in incomingCallStreams, where transfer updates and cleanup can find and close
        // it.
        callRuntime.receiveAuthenticatedNearbyStream(session.profile.deviceId, payload.id, file)
    }

    /**
     * Stages an incoming FILE for photo finalization, or rejects it. A file larger than
     * MaxPhotoBytes (8 MiB), a fifth file overall or a third from this endpoint, no session for
     * this epoch, or a key already marked discarded all leave peerId null, which cancels and
     * closes the payload below.
     */
    private fun receiveFilePayload(
        endpointId: String,
        endpointEpoch: Long,
        payload: Payload
    ) {
        val key = PayloadKey(endpointId, endpointEpoch, payload.id)
        val file = payload.asFile()
        // -1 when Nearby gives no file or no size; such a file passes the size limit and is
        // checked again against the bound size once the transfer reports.
        val declaredSize = file?.size ?: -1L
        var peerId: String? = null
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            val session = sessions[endpointId].takeIf {
                it?.endpointEpoch == endpointEpoch
            }
            // A key found in discardedPayloads was refused earlier (for example its binding
            // overflowed); the mark is consumed and the file is declined.
            if (discardedPayloads.remove(key)) return@runIfCurrent
            if (session == null || declaredSize > MaxPhotoBytes ||
                incomingFiles.size >= MaxIncomingFilesGlobal ||
                incomingFiles.keys.count { it.endpointId == endpointId } >=
                    MaxIncomingFilesPerPeer
            ) {
                // The key is remembered as discarded so its later binding or progress is refused,
                // and any binding staged for it is dropped.
                rememberDiscardedPayload(key)
                cleanupIncomingPayload(key, cancel = true)
                return@runIfCurrent
            }
            val previous = incomingFiles.putIfAbsent(key, payload)
            if (previous == null) {
                // This receipt time starts the idle timeout; progress updates refresh it.
                incomingFileReceivedAt[key] = System.currentTimeMillis()
                peerId = session.profile.deviceId
            }
        }
        // The lambda assigns a var, so it is copied to a val to use it as non-null below.
        val acceptedPeerId = peerId
        if (acceptedPeerId == null) {
            runCatching { client.cancelPayload(payload.id) }
            payload.close()
            return
        }
        val now = SystemClock.elapsedRealtime()
        diagnostics.transferStarted(
            DiagnosticTransfer(
                payloadId = payload.id,
                peerId = acceptedPeerId,
                packetId = null,
                kind = "Photo FILE",
                direction = DiagnosticTransferDirection.Incoming,
                totalBytes = declaredSize.coerceAtLeast(0L),
                startedAtElapsed = now,
                lastActivityElapsed = now
            )
        )
        // The binding, metadata or SUCCESS update may have arrived before the file, so both
        // finalizers are tried; each returns early until every part is present.
        tryFinalizePhoto(key)
        tryFinalizeMeshPhoto(key)
    }

    private fun handlePayloadTransferUpdate(
        endpointId: String,
        endpointEpoch: Long,
        update: PayloadTransferUpdate
    ) {
        // Diagnostics see every update, including one for a stale epoch; transfer state is changed
        // only under the current epoch.
        val key = PayloadKey(endpointId, endpointEpoch, update.payloadId)
        diagnostics.transferProgress(update.payloadId, update.bytesTransferred, update.totalBytes)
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

    /**
     * Finds the owner of the payload key in a fixed order: outgoing call stream, incoming call
     * stream, outgoing photo, outgoing mesh photo, then incoming file. The first owner found
     * handles the update and the method returns, so one payload id is never handled twice.
     */
    private fun handleCurrentPayloadTransferUpdate(
        endpointId: String,
        key: PayloadKey,
        update: PayloadTransferUpdate
    ) {
        outgoingCallStreams[key]?.let { stream ->
            if (update.status != PayloadTransferUpdate.Status.IN_PROGRESS) {
                // Any terminal status ends the stream; only FAILURE notifies the call runtime of a
                // media failure, while SUCCESS and CANCELED close quietly.
                finishOutgoingCallStream(
                    key = key,
                    outgoing = stream,
                    cancel = false,
                    notifyFailure = update.status == PayloadTransferUpdate.Status.FAILURE
                )
            }
            return
        }

        // remove(key, payload) succeeds for exactly one caller, so the payload is closed once even
        // if stop() or cleanup races with this update.
        incomingCallStreams[key]?.let { payload ->
            if (update.status != PayloadTransferUpdate.Status.IN_PROGRESS &&
                incomingCallStreams.remove(key, payload)
            ) {
                payload.close()
            }
            return
        }

        outgoingPhotos[key]?.let { outgoing ->
            outgoing.lastActivityAt = System.currentTimeMillis()
            // For example 6,000,000 of 8,000,000 bytes gives 75; progress shown while sending is
            // capped at 98 and SUCCESS sets 99, leaving completion to the acknowledgement path,
            // which clears the progress.
            val percent = transferPercent(update)
            if (update.status == PayloadTransferUpdate.Status.IN_PROGRESS) {
                repository.updateTransferProgress(outgoing.messageId, percent.coerceAtMost(98))
            }
            when (update.status) {
                PayloadTransferUpdate.Status.SUCCESS -> {
                    // Only the caller whose conditional remove succeeds closes the payload; the
                    // lock on the transfer is the same one abortOutgoingPhoto holds.
                    if (outgoingPhotos.remove(key, outgoing)) {
                        synchronized(outgoing) { outgoing.payload.close() }
                        activePhotoMessages.remove(outgoing.messageId)
                        repository.updateTransferProgress(outgoing.messageId, 99)
                    }
                }

                PayloadTransferUpdate.Status.FAILURE,
                PayloadTransferUpdate.Status.CANCELED -> {
                    if (outgoingPhotos.remove(key, outgoing)) {
                        synchronized(outgoing) { outgoing.payload.close() }
                        activePhotoMessages.remove(outgoing.messageId)
                        repository.clearTransferProgress(outgoing.messageId)
                    }
                    // FAILURE also fails the authenticated session of this epoch; CANCELED only
                    // drops the transfer.
                    if (update.status == PayloadTransferUpdate.Status.FAILURE) {
                        handleSessionIoFailure(
                            endpointId,
                            "Photo transfer failed for ${outgoing.messageId}",
                            expectedEndpointEpoch = key.endpointEpoch
                        )
                    }
                }
            }
            return
        }

        // A mesh photo failure ends the whole forward attempt, which also aborts any other photo
        // payload that forward owns.
        outgoingMeshPhotos[key]?.let { outgoing ->
            outgoing.lastActivityAt = System.currentTimeMillis()
            when (update.status) {
                PayloadTransferUpdate.Status.SUCCESS -> {
                    if (outgoingMeshPhotos.remove(key, outgoing)) {
                        synchronized(outgoing) { outgoing.payload.close() }
                    }
                }

                PayloadTransferUpdate.Status.FAILURE,
                PayloadTransferUpdate.Status.CANCELED -> {
                    if (outgoingMeshPhotos.remove(key, outgoing)) {
                        synchronized(outgoing) { outgoing.payload.close() }
                    }
                    if (update.status == PayloadTransferUpdate.Status.FAILURE) {
                        failActiveMeshForward(
                            outgoing.active,
                            "Mesh photo transfer failed for ${outgoing.key.envelopeId}"
                        )
                    }
                }
            }
            return
        }

        // Only files accepted under a live session reach here; anything else is ignored.
        if (!sessions.containsKey(endpointId) || !incomingFiles.containsKey(key)) return
        // Refreshing the receipt time on every update keeps a slow but progressing transfer from
        // being pruned as idle.
        incomingFileReceivedAt[key] = System.currentTimeMillis()
        // The expected size comes from a direct photo binding or, failing that, a mesh binding; it
        // stays null until a binding exists. For example, a binding of 500,000 bytes and a
        // reported total of 600,000 discard the file, while a total of 0 or less skips the
        // comparison.
        val expectedSize = incomingPhotoBindings[key]?.binding?.byteSize
            ?: incomingMeshBindings[key]?.binding?.byteSize
        // Discard files above 8 MiB or whose size differs from the announced one.
        if (update.totalBytes > MaxPhotoBytes || update.bytesTransferred > MaxPhotoBytes ||
            (expectedSize != null && update.totalBytes > 0L && update.totalBytes != expectedSize)
        ) {
            rememberDiscardedPayload(key)
            cleanupIncomingPayload(key, cancel = true)
            return
        }
        // The latest update is stored because both finalizers require a SUCCESS status.
        incomingUpdates[key] = update
        when (update.status) {
            PayloadTransferUpdate.Status.SUCCESS -> {
                tryFinalizePhoto(key)
                tryFinalizeMeshPhoto(key)
            }
            // Nearby already ended the transfer, so the file is released without another cancel.
            PayloadTransferUpdate.Status.FAILURE,
            PayloadTransferUpdate.Status.CANCELED -> cleanupIncomingPayload(key, cancel = false)
        }
    }

    /**
     * Integer percentage of a transfer: 3 of 4 bytes gives 75. An unknown or zero total gives 0,
     * and clamping the transferred count to the total keeps the value within 0..100.
     */
    private fun transferPercent(update: PayloadTransferUpdate): Int {
        if (update.totalBytes <= 0L) return 0
        return ((update.bytesTransferred.coerceIn(0L, update.totalBytes) * 100L) / update.totalBytes).toInt()
    }

    /**
     * A new listener is built for each advertising start and each connection request. Its
     * callbackEpochs map records the epoch chosen at initiation, so the later result, disconnect
     * and bandwidth callbacks for the same endpoint are tied to that link attempt.
     */
    private fun connectionCallback() = object : ConnectionLifecycleCallback() {
        private val callbackEpochs = EndpointCallbackEpochs()

        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            synchronized(transportOperations) {
                // Connections arriving while stopped or during a surface refresh are rejected
                // right away.
                if (!started || surfaceRefreshInProgress) {
                    runCatching { client.rejectConnection(endpointId) }
                    return
                }
                // Rejected here: endpoint info that does not decode, our own device id, an empty
                // auth token, or a device the mesh link policy forbids.
                val hint = decodeEndpointInfo(info.endpointInfo)
                val token = info.rawAuthenticationToken
                if (hint == null ||
                    hint.deviceId == identityManager.profile.deviceId ||
                    token.isEmpty() ||
                    !meshLinkPolicy.allows(hint.deviceId)
                ) {
                    Log.w(Tag, "Rejecting malformed connection initiation from $endpointId")
                    diagnostics.authenticationFailed(
                        hint?.deviceId,
                        "Rejected malformed connection initiation"
                    )
                    client.rejectConnection(endpointId)
                    return
                }
                // Blocked peers are rejected without a diagnostics failure entry.
                if (repository.isPeerBlocked(hint.deviceId)) {
                    client.rejectConnection(endpointId)
                    return
                }
                diagnostics.connectionInitiated(
                    hint.deviceId,
                    hint.displayName,
                    endpointId,
                    info.isIncomingConnection
                )
                // Starts a new epoch for the endpoint. The first lambda receives the epoch being
                // replaced and cleans its state, disconnecting only if that epoch had a connection
                // or session; the second seeds the new epoch's hint, seen time, token and
                // direction. The token is copied so later changes to Nearby's array cannot alter
                // it.
                val endpointEpoch = endpointLifecycles.replace(endpointId, { endpointEpoch ->
                    val peerKnown = connectedEndpoints.contains(endpointId) ||
                        sessions[endpointId]?.endpointEpoch == endpointEpoch
                    cleanupEndpoint(
                        endpointId = endpointId,
                        expectedGeneration = endpointEpoch,
                        disconnect = peerKnown,
                        expectDisconnect = peerKnown
                    )
                }) {
                    endpointBandwidth.remove(endpointId)
                    endpointHints[endpointId] = hint
                    endpointHintSeenAt[endpointId] = SystemClock.elapsedRealtime()
                    authTokens[endpointId] = token.copyOf()
                    incomingConnections[endpointId] = info.isIncomingConnection
                }
                // Recorded in this listener's own map so onConnectionResult can find which epoch
                // the result belongs to.
                callbackEpochs.initiated(endpointId, endpointEpoch)
                // A result must arrive within ConnectionResultTimeoutMillis (15 s) or the
                // negotiation is failed; this also replaces any deadline scheduled by
                // requestConnection for the earlier epoch.
                scheduleConnectionResultDeadline(endpointId, endpointEpoch)
                // Both sides accept immediately without user confirmation; the peer identity is
                // checked afterwards through the HELLO bound to the auth token. A failing Task or
                // a thrown call are both handled as a negotiation failure of this epoch.
                runCatching {
                    client.acceptConnection(
                        endpointId,
                        payloadCallback(endpointId, endpointEpoch)
                    )
                }.onSuccess { task ->
                    task.addOnFailureListener { error ->
                        val apiError = error as? ApiException
                        handleConnectionFailure(
                            endpointId,
                            apiError?.statusCode,
                            "Could not accept nearby connection",
                            error,
                            endpointEpoch,
                            ConnectionFailurePhase.Negotiating
                        )
                    }
                }.onFailure { error ->
                    val apiError = error as? ApiException
                    handleConnectionFailure(
                        endpointId,
                        apiError?.statusCode,
                        "Accepting nearby connection threw",
                        error,
                        endpointEpoch,
                        ConnectionFailurePhase.Negotiating
                    )
                }
            }
        }

        override fun onConnectionResult(
            endpointId: String,
            resolution: ConnectionResolution
        ) {
            val statusCode = resolution.status.statusCode
            // A null epoch means this listener has no initiation for the endpoint, so the result
            // is ignored.
            val endpointEpoch = callbackEpochs.connectionResult(
                endpointId,
                statusCode == ConnectionsStatusCodes.STATUS_OK
            ) ?: return
            if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
            val peerId = endpointHints[endpointId]?.deviceId
            if (statusCode == ConnectionsStatusCodes.STATUS_OK) {
                // On success the request deadline ends, the endpoint becomes connected and the
                // authentication deadline starts, all under the current epoch; the HELLO is sent
                // only if that block actually ran.
                if (endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                        requestDeadlineJobs.remove(endpointId)?.cancel()
                        requestedEndpoints.remove(endpointId)
                        peerId?.let {
                            diagnostics.connectionResult(
                                peerId = it,
                                success = true,
                                reason = "Nearby connection accepted"
                            )
                        }
                        connectedEndpoints += endpointId
                        scheduleAuthenticationDeadline(endpointId, endpointEpoch)
                    }
                ) {
                    sendHello(endpointId, endpointEpoch)
                }
            } else {
                // Any non-OK status fails the negotiation of this epoch, and NearbyRecoveryPolicy
                // decides from the status code whether to retire only or also refresh.
                handleConnectionFailure(
                    endpointId,
                    statusCode,
                    "Connection failed: ${ConnectionsStatusCodes.getStatusCodeString(statusCode)}",
                    expectedGeneration = endpointEpoch,
                    expectedPhase = ConnectionFailurePhase.Negotiating
                )
            }
        }

        override fun onDisconnected(endpointId: String) {
            // A disconnect that this class caused was recorded in expectedDisconnects and already
            // cleaned up, so it only produces a diagnostic. Otherwise the current epoch is
            // cleaned, and if that removed anything the surfaces are refreshed so the peer can be
            // found again.
            val endpointEpoch = callbackEpochs.disconnected(endpointId) ?: return
            if (expectedDisconnects.remove(EndpointEpochKey(endpointId, endpointEpoch))) {
                diagnostics.disconnected(null, "Connection closed locally")
                return
            }
            if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
            Log.i(Tag, "Endpoint disconnected: $endpointId")
            val peerId = sessions[endpointId]?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
            val removed = cleanupEndpoint(
                endpointId = endpointId,
                expectedGeneration = endpointEpoch
            )
            if (removed) {
                diagnostics.disconnected(peerId, "Endpoint became unreachable")
                if (started) scheduleSurfaceRefresh("endpoint disconnected")
            }
        }

        override fun onBandwidthChanged(endpointId: String, bandwidthInfo: BandwidthInfo) {
            // Bandwidth is applied only for an epoch this listener knows. Before authentication
            // the quality is just stored in endpointBandwidth; with a session of the same epoch it
            // is also written to the repository with the session's link generation.
            val endpointEpoch = callbackEpochs.connected(endpointId) ?: return
            val quality = when (bandwidthInfo.quality) {
                BandwidthInfo.Quality.LOW -> NearbyLinkQuality.Low
                BandwidthInfo.Quality.MEDIUM -> NearbyLinkQuality.Medium
                BandwidthInfo.Quality.HIGH -> NearbyLinkQuality.High
                else -> NearbyLinkQuality.Unknown
            }
            var changedPeerId: String? = null
            endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                val session = sessions[endpointId]
                    ?.takeIf { it.endpointEpoch == endpointEpoch }
                val peerId = session?.profile?.deviceId
                    ?: endpointHints[endpointId]?.deviceId
                    ?: return@runIfCurrent
                endpointBandwidth[endpointId] = quality
                if (session != null) {
                    repository.updateDirectLinkQuality(
                        deviceId = peerId,
                        quality = quality,
                        linkGeneration = session.linkGeneration
                    )
                }
                changedPeerId = peerId
            }
            val peerId = changedPeerId
            if (peerId != null) {
                diagnostics.bandwidthChanged(
                    peerId = peerId,
                    bandwidth = when (quality) {
                        NearbyLinkQuality.Low -> DiagnosticBandwidth.Low
                        NearbyLinkQuality.Medium -> DiagnosticBandwidth.Medium
                        NearbyLinkQuality.High -> DiagnosticBandwidth.High
                        NearbyLinkQuality.Unknown -> DiagnosticBandwidth.Unknown
                    }
                )
            }
        }
    }

    private fun discoveryCallback(generation: Long) = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            if (!started || generation != discoveryGeneration) return
            val peer = decodeEndpointInfo(info.endpointInfo) ?: return
            if (peer.deviceId == identityManager.profile.deviceId) return
            if (!meshLinkPolicy.allows(peer.deviceId)) {
                Log.i(Tag, "Debug topology blocked direct link to ${peer.deviceId.take(8)}")
                return
            }

            // A rotated endpoint id with the same app identity replaces its earlier
            // advertisement; never treat both ids as separate devices.
            endpointHints.entries
                .filter { it.key != endpointId && it.value.deviceId == peer.deviceId }
                .map { it.key to endpointLifecycles.current(it.key) }
                .forEach { (staleId, epoch) ->
                    cleanupNegotiatingEndpoint(staleId, epoch) {
                        endpointHints[staleId]?.deviceId == peer.deviceId
                    }
                }
            endpointHints[endpointId] = peer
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
            // The hint is still in the map at this point, so the reported count subtracts one,
            // never going below zero.
            diagnostics.endpointLost(deviceId, endpointId, (endpointHints.size - 1).coerceAtLeast(0))
            // An endpoint with an epoch: with no request and no token it is cleaned and retired;
            // with either it is failed as a negotiation. An endpoint without an epoch only loses
            // its hint, and only while inactive.
            if (negotiationGeneration != null) {
                endpointLifecycles.runIfCurrent(endpointId, negotiationGeneration) {
                    // Live connections are left alone; a pending negotiation is failed, anything else is cleaned up.
                    if (endpointId !in connectedEndpoints && !sessions.containsKey(endpointId)) {
                        if (endpointId !in requestedEndpoints && !authTokens.containsKey(endpointId)) {
                            cleanupEndpoint(endpointId, negotiationGeneration, true)
                        } else {
                            handleConnectionFailure(
                                endpointId,
                                ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN,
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
            endpointLifecycles.runIfInactive(endpointId) {
                if (endpointId !in connectedEndpoints && !sessions.containsKey(endpointId)) {
                    retireEndpointState(endpointId)
                }
            }
        }
    }

    /**
     * Fallback connector. After a delay, re-requests a connection to the endpoint once, but only while discovery
     * is still in the same generation, the endpoint still advertises the same peer, and neither a connection, a
     * pending request, an auth token nor a session for that peer exists.
     */
    private suspend fun negotiateDiscoveredEndpoint(generation: Long, endpointId: String, originalPeer: AdvertisedPeer) {
        // Gives the side that is meant to connect, the one whose device id sorts first, 20 seconds
        // to do so before this side requests itself.
        delay(ConnectionFallbackMillis)
        if (started && generation == discoveryGeneration && endpointHints[endpointId]?.deviceId == originalPeer.deviceId && endpointId !in connectedEndpoints && endpointId !in requestedEndpoints && !authTokens.containsKey(endpointId) &&
            sessions.values.none { it.profile.deviceId == originalPeer.deviceId }
        ) requestConnection(endpointId)
    }

    /**
     * Holds this object's monitor and transportOperations, so start cannot interleave with stop or
     * with a connection initiation. When permissions are missing, started stays false and a later
     * call can try again.
     */
    @Synchronized
    fun start() {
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
                return
            }
            // started is set before the surfaces start because startAdvertising and startDiscovery
            // return early while it is false.
            started = true
            diagnostics.record(DiagnosticCategory.Radio, "transport_started", "Nearby transport starting")
            repository.setTransportState(TransportState.Starting, "Starting Bluetooth + Wi-Fi discovery\u2026")
            startAdvertising()
            startDiscovery()
            // The outbox, block-list and profile observers and the retry loop are launched only on
            // a successful start, on the scope that stop() cancels.
            observeOutbox()
            observeBlockedPeers()
            observeProfile()
            startRetryLoop()
        }
    }

    @Synchronized
    fun stop() {
        synchronized(transportOperations) {
            // When the transport is not running, stop still cancels the scope and detaches from
            // the UWB and relay coordinators and the call runtime.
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
            // Cancels any pending refresh and resets its flags under the same lock
            // scheduleSurfaceRefresh uses.
            synchronized(recoveryLock) {
                surfaceRefreshJob?.cancel()
                surfaceRefreshJob = null
                hardRefreshRequested = false
                surfaceRefreshInProgress = false
            }
            // Each radio stop is wrapped so one throwing call does not skip the others.
            runCatching { client.stopAdvertising() }
            runCatching { client.stopDiscovery() }
            runCatching { client.stopAllEndpoints() }
            // With the epochs cleared, any callback or coroutine still carrying an old epoch no
            // longer matches in isCurrent or runIfCurrent.
            endpointLifecycles.clear()
            // Payloads are cancelled, closed or aborted before the maps are cleared, so no open
            // Nearby payload is left behind.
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
            // Each distinct peer that had a session is reported lost once to the repository, UWB
            // and relay coordinators.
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
            // Retaining an empty set drops every cooldown entry in the retry gate.
            outboxRetryGate.retainPending(emptySet())
            pendingPeerRecoveries.clear()
            payloadSendDeadlineJobs.values.forEach { it.cancel() }
            payloadSendDeadlineJobs.clear()
            // Cancelling the scope ends the observers, the retry loop and every pending deadline,
            // refresh and finalize coroutine.
            scope.cancel()
            uwbCoordinator.detachTransport(uwbTransportGeneration)
            relayCoordinator.detachTransport(relayTransportGeneration)
            callRuntime.attachDirectStreamTransport(null)
            callRuntime.signalRouter.detach(
                CallRoute.Nearby,
                this,
            )
            repository.setTransportState(TransportState.Stopped, "Nearby discovery stopped")
            meshController.prune()
        }
    }

    /**
     * Starts advertising with the current profile encoded as endpoint info and a fresh connection
     * listener. It skips when stopped, already starting or during a refresh; a later retry-loop
     * pass or refresh calls it again.
     */
    @Synchronized
    private fun startAdvertising() {
        if (!started || advertisingStarting || surfaceRefreshInProgress) return
        val generation = advertisingGeneration + 1L
        advertisingGeneration = generation
        advertisingStarting = true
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

    /**
     * Same pattern as startAdvertising: a new generation, a fresh discovery listener bound to that
     * generation, and Task listeners that act only if the generation is still current.
     */
    @Synchronized
    private fun startDiscovery() {
        if (!started || discoveryStarting || surfaceRefreshInProgress) return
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
     * Active is published only when both advertising and discovery report ready; whichever
     * finishes second does it.
     */
    private fun publishActiveIfReady() {
        if (started && advertisingReady && discoveryReady) {
            repository.setTransportState(TransportState.Active, "Bluetooth + Wi-Fi discovery ready")
        }
    }

    /**
     * Records the failure and then either schedules a surface refresh for the listed status codes
     * or retries the same operation after StartRetryMillis (5 s), if it is still not ready then.
     */
    private fun reportStartFailure(operation: String, error: Throwable) {
        val apiStatus = (error as? ApiException)?.statusCode
        val detail = if (error is ApiException) {
            ConnectionsStatusCodes.getStatusCodeString(error.statusCode)
        } else {
            error.message ?: error.javaClass.simpleName
        }
        Log.e(Tag, "Nearby $operation failed: $detail", error)
        if (operation == "advertising") {
            diagnostics.advertisingState(active = false, starting = false, error = detail)
        } else {
            diagnostics.discoveryState(active = false, starting = false, error = detail)
        }
        repository.setTransportState(TransportState.Error, "Nearby $operation failed: $detail")

        // These status codes call for a surface refresh instead of a delayed retry.
        val nonRecoverable =
            apiStatus == 8007 ||
            apiStatus == 8009 ||
            apiStatus == 8001 ||
            apiStatus == 8002
        if (nonRecoverable) {
            // A hard reset is requested only for code 8009 and only when no authenticated session
            // exists; otherwise the refresh is soft.
            scheduleSurfaceRefresh("$operation failed: $detail", hardReset = apiStatus == 8009 && sessions.isEmpty())
            return
        }

        // The retry re-reads started and the ready flag after the delay, so a stop or a success in
        // between cancels it.
        scope.launch {
            delay(StartRetryMillis)
            if (started && operation == "advertising" && !advertisingReady) {
                startAdvertising()
            } else if (started && operation == "discovery" && !discoveryReady) {
                startDiscovery()
            }
        }
    }

    /**
     * Coalesces refresh requests into one job. A hard request while a job exists only sets
     * hardRefreshRequested, which that job reads or escalates on. A soft refresh waits until
     * SurfaceRefreshCooldownMillis after the last one: last at 100,000 ms and now 110,000 ms gives
     * a 20,000 ms wait; a hard refresh skips the cooldown; minimumDelayMillis can lengthen either.
     */
    private fun scheduleSurfaceRefresh(reason: String, minimumDelayMillis: Long = 0L, hardReset: Boolean = false) {
        if (!started) return
        diagnostics.recovery(reason)
        val job = synchronized(recoveryLock) {
            if (hardReset) hardRefreshRequested = true
            if (surfaceRefreshJob != null) return
            val now = SystemClock.elapsedRealtime()
            val throttle = if (hardReset) 0L else (lastSurfaceRefreshAt + SurfaceRefreshCooldownMillis - now).coerceAtLeast(0L)
            val effective = maxOf(throttle, minimumDelayMillis.coerceAtLeast(0L))
            lateinit var launched: Job
            // Started lazily so launched is assigned before the body runs and the job can pass
            // itself to refreshSurfaceAfter; it is started outside the lock.
            launched = scope.launch(start = CoroutineStart.LAZY) {
                refreshSurfaceAfter(effective, reason, launched)
            }
            surfaceRefreshJob = launched
            launched
        }
        job.start()
    }

    /**
     * Runs one refresh after the computed delay. The hard flag is read and cleared when the
     * refresh actually starts, so a hard request made during the wait is included.
     */
    private suspend fun refreshSurfaceAfter(
        delayMs: Long,
        reason: String,
        job: Job
    ) {
        try {
            if (delayMs > 0L) delay(delayMs)
            if (!started) return
            val hard = synchronized(recoveryLock) {
                lastSurfaceRefreshAt = SystemClock.elapsedRealtime()
                hardRefreshRequested.also { hardRefreshRequested = false }
            }
            performSurfaceRefresh(reason, hard)
        } finally {
            // Clears surfaceRefreshJob only if it still points to this job. If a hard refresh was
            // requested while this one ran, another hard refresh is scheduled at once.
            val escalate = synchronized(recoveryLock) {
                if (surfaceRefreshJob == job) {
                    surfaceRefreshJob = null
                }
                started && hardRefreshRequested
            }
            if (escalate) {
                scheduleSurfaceRefresh("hard topology recovery escalation", hardReset = true)
            }
        }
    }

    /**
     * Stops both surfaces, cleans endpoints, waits briefly and starts them again. A soft refresh
     * cleans only endpoints still negotiating; a hard reset stops all endpoints and cleans every
     * known endpoint, including authenticated ones.
     */
    private suspend fun performSurfaceRefresh(reason: String, hardReset: Boolean) {
        if (!started) return
        val label = if (hardReset) "Resetting Nearby topology" else "Refreshing Nearby discovery surfaces"
        Log.w(Tag, "$label: $reason")
        diagnostics.recovery("$label: $reason", surfaceRefresh = true)
        repository.setTransportState(TransportState.Starting, if (hardReset) "Resetting nearby connections…" else "Refreshing Bluetooth + Wi-Fi discovery…")
        // Bumping both generations makes callbacks from the surfaces being stopped stale, and the
        // in-progress flag blocks new starts and connections until this method clears it.
        synchronized(this) {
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
            synchronized(transportOperations) {
                if (started) {
                    // Every endpoint id any map knows, deduplicated, so each gets cleaned and
                    // retired once.
                    val endpoints = (endpointHints.keys + authTokens.keys + requestedEndpoints + connectedEndpoints +
                        sessions.keys + incomingFiles.keys.map { it.endpointId } + outgoingPhotos.keys.map { it.endpointId }).toSet()
                    // Expected disconnects are recorded for each connected epoch and session
                    // before stopAllEndpoints, so the resulting onDisconnected callbacks are
                    // treated as local.
                    connectedEndpoints.forEach { endpointId ->
                        endpointLifecycles.current(endpointId)?.let { expectedDisconnects.add(EndpointEpochKey(endpointId, it)) }
                    }
                    sessions.values.forEach { session ->
                        expectedDisconnects.add(EndpointEpochKey(session.endpointId, session.endpointEpoch))
                    }
                    runCatching { client.stopAllEndpoints() }
                    endpoints.forEach { endpointId ->
                        cleanupEndpoint(endpointId, retire = true)
                    }
                }
            }
        } else {
            // A null epoch makes cleanupNegotiatingEndpoint run only while the endpoint is
            // inactive.
            endpointHints.keys.map { it to endpointLifecycles.current(it) }.forEach { (endpointId, endpointEpoch) ->
                cleanupNegotiatingEndpoint(endpointId, endpointEpoch)
            }
        }
        // Short quiet interval before the discovery surfaces are recreated.
        delay(SurfaceRefreshSettleMillis)
        if (!started) return
        // The flag must be cleared before starting, since both start methods return early while it
        // is set.
        surfaceRefreshInProgress = false
        startAdvertising()
        startDiscovery()
    }

    /**
     * Requests an outgoing connection using a discovered hint. A hint that isFreshHint rejects is
     * retired and triggers a refresh. The request is skipped if the peer already has a session on
     * any endpoint, is blocked, the transport is stopped or refreshing, the endpoint is connected
     * or already has an auth token, or a request is already pending.
     */
    private fun requestConnection(endpointId: String) {
        synchronized(transportOperations) {
            val peerEndpoint = endpointHints[endpointId] ?: return
            val hintSeenAt = endpointHintSeenAt[endpointId] ?: 0L
            if (!NearbyRecoveryPolicy.isHintFresh(hintSeenAt, SystemClock.elapsedRealtime())) {
                retireEndpoint(endpointId)
                scheduleSurfaceRefresh("discarded stale endpoint hint")
                return
            }
            if (sessions.values.any { it.profile.deviceId == peerEndpoint.deviceId }) return
            if (repository.isPeerBlocked(peerEndpoint.deviceId)) return
            if (!started || surfaceRefreshInProgress || endpointId in connectedEndpoints || authTokens.containsKey(endpointId)) return
            if (!requestedEndpoints.add(endpointId)) return
            // Opens an epoch for the request; onConnectionInitiated later replaces it with a new
            // epoch and reschedules the result deadline for that one.
            val connectEpoch = endpointLifecycles.begin(endpointId) {}
            diagnostics.connectionInitiated(peerEndpoint.deviceId, peerEndpoint.displayName, endpointId, incoming = false)
            scheduleConnectionResultDeadline(endpointId, connectEpoch)
            val connectionOptions = ConnectionOptions.Builder()
                .setConnectionType(0)
                .build()
            // A failed Task and a thrown call are both handled as a negotiation failure of this
            // request's epoch.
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
                        statusCode = (error as? ApiException)?.statusCode,
                        reason = "Nearby connection request failed",
                        error = error,
                        expectedGeneration = connectEpoch,
                        expectedPhase = ConnectionFailurePhase.Negotiating
                    )
                }
            }.onFailure { error ->
                handleConnectionFailure(
                    endpointId = endpointId,
                    statusCode = (error as? ApiException)?.statusCode,
                    reason = "Nearby connection request threw",
                    error = error,
                    expectedGeneration = connectEpoch,
                    expectedPhase = ConnectionFailurePhase.Negotiating
                )
            }
        }
    }

    // Times out a connection request that produced no result within the current endpoint epoch.
    private fun scheduleConnectionResultDeadline(endpointId: String, expectedGeneration: Long) {
        // Only one deadline per endpoint; a new one cancels the previous.
        requestDeadlineJobs.remove(endpointId)?.cancel()
        requestDeadlineJobs[endpointId] = scope.launch {
            delay(ConnectionResultTimeoutMillis)
            if (!started) return@launch
            // The timeout applies only if the epoch is still current and the endpoint is neither
            // connected nor authenticated, so a result that arrived in time wins.
            endpointLifecycles.runIfCurrent(endpointId, expectedGeneration) {
                if (started && !connectedEndpoints.contains(endpointId) && !sessions.containsKey(endpointId)) {
                    requestDeadlineJobs.remove(endpointId)
                    // A timed-out request is still owned by this endpoint generation.
                    handleConnectionFailure(
                        endpointId = endpointId,
                        statusCode = ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN,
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
        var diagnosticsId: String? = null
        var recoveryAction: RecoveryAction? = null
        endpointLifecycles.runIfCurrent(endpointId, expectedGeneration) {
            val peerSession = sessions[endpointId]
            // The failure acts only in the phase it was raised for: Negotiating needs no
            // connection and no session, Authenticating needs a connection without a session, and
            // Authenticated needs the exact session object. A late HELLO timeout after
            // authentication therefore does nothing.
            val phaseIsCurrent = when (expectedPhase) {
                ConnectionFailurePhase.Negotiating -> {
                    !connectedEndpoints.contains(endpointId) && peerSession == null
                }
                ConnectionFailurePhase.Authenticating -> {
                    connectedEndpoints.contains(endpointId) && peerSession == null
                }
                ConnectionFailurePhase.Authenticated -> peerSession === expectedSession
            }
            if (!phaseIsCurrent) return@runIfCurrent
            // An endpoint with no hint, request, connection, session or token has nothing left to
            // clean.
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
                endpointTrackedByApp = isConnected
            )
            // Ignore only drops the pending request and its deadline and keeps the endpoint's
            // other state; no log or diagnostics follow.
            if (action == RecoveryAction.Ignore) {
                requestDeadlineJobs.remove(endpointId)?.cancel()
                requestedEndpoints.remove(endpointId)
                recoveryAction = action
                return@runIfCurrent
            }
            // Any other action cleans, retires and disconnects the endpoint, expecting a
            // disconnect callback only if it was connected; the action is kept only if this call
            // did the cleanup, so stale or repeated failures stay silent.
            val cleaned = cleanupEndpoint(
                endpointId = endpointId,
                expectedGeneration = expectedGeneration,
                retire = true,
                disconnect = true,
                expectDisconnect = isConnected
            )
            if (cleaned) recoveryAction = action
        }
        // Logging, diagnostics and the refresh happen outside the epoch block.
        val action = recoveryAction ?: return
        if (action == RecoveryAction.Ignore) return
        if (error == null) Log.w(Tag, reason) else Log.w(Tag, reason, error)
        diagnosticsId?.let { diagnostics.connectionResult(it, false, reason) }
        if (action == RecoveryAction.RetireAndRefresh) {
            // Status 8009 asks for a full surface refresh, but only while no session exists.
            scheduleSurfaceRefresh(
                reason = reason,
                hardReset = statusCode == 8009 &&
                    sessions.isEmpty()
            )
        }
    }

    // A connection without a verified identity has no peer owner and must not live forever.
    private fun scheduleAuthenticationDeadline(endpointId: String, endpointEpoch: Long) {
        // Timeline per connected link: at HelloRetryMillis (3 s) the HELLO is sent again if there
        // is still no session, and 7 s later, 10 s after the result, the link is failed as an
        // Authenticating I/O error.
        authenticationJobs.remove(endpointId)?.cancel()
        authenticationJobs[endpointId] = scope.launch {
            delay(HelloRetryMillis)
            var needsHelloResend = false
            endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                needsHelloResend = started && connectedEndpoints.contains(endpointId) &&
                    !sessions.containsKey(endpointId)
            }
            if (needsHelloResend) sendHello(endpointId, endpointEpoch)
            delay(7_000)
            if (!started) return@launch
            endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                if (started && connectedEndpoints.contains(endpointId) && !sessions.containsKey(endpointId)) {
                    handleConnectionFailure(
                        endpointId = endpointId,
                        statusCode = ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR,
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
        // The HELLO is built only for the current epoch and sent only if the epoch is still
        // current afterwards.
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
        // The recipient is the device id from the hint, which may be null if no hint exists.
        val expectedDevice = endpointHints[endpointId]?.deviceId
        val helloBytes = runCatching {
            protocolCodec.createHello(
                recipientId = expectedDevice,
                rawAuthToken = authToken
            ).bytes
        }.getOrElse {
            disconnectInvalid(
                endpointId = endpointId,
                reason = "could not create HELLO",
                expectedGeneration = endpointEpoch
            )
            return
        }
        if (endpointLifecycles.current(endpointId) == endpointEpoch) {
            // Passing the token makes the send refused if the endpoint's token was replaced in the
            // meantime, and routes a send failure to the Authenticating phase.
            sendImmediate(
                endpointId = endpointId,
                endpointEpoch = endpointEpoch,
                bytes = helloBytes,
                expectedAuthToken = authToken
            )
        }
    }

    // Decodes a packet for the current endpoint epoch and routes HELLO to authentication.
    suspend fun handlePacket(endpointId: String, endpointEpoch: Long, bytes: ByteArray) {
        // The epoch is checked before and after waiting for repository initialization, since the
        // link may be replaced during the wait.
        if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
        repository.awaitInitialized()
        if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
        // Undecodable bytes are logged and dropped without disconnecting.
        val envelope = runCatching { protocolCodec.decode(bytes) }.getOrElse { error ->
            Log.w(Tag, "Dropping malformed payload from $endpointId", error)
            return
        }
        // Received packets are recorded only when a peer id is known from a session or a hint.
        val peerDeviceId = sessions[endpointId]?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
        if (peerDeviceId != null) {
            diagnostics.packetReceived(
                peerId = peerDeviceId,
                type = envelope.type,
                byteCount = bytes.size,
                packetId = envelope.id
            )
        }
        // HELLO is the only packet handled without a session; every other type requires one in
        // handleDomainEnvelope.
        if (envelope.type == PacketType.Hello) {
            authenticateHello(endpointId, endpointEpoch, envelope)
            return
        }
        handleDomainEnvelope(endpointId, endpointEpoch, envelope)
    }

    // Verifies an inbound HELLO against a copy of the current endpoint's auth token.
    private fun authenticateHello(endpointId: String, endpointEpoch: Long, envelope: WireEnvelope) {
        if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
        // The copy verified here is compared again in completeHelloAuthentication, so a token
        // replaced between verification and completion fails that comparison.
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
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            completeHelloAuthentication(endpointId, authToken, profile, endpointEpoch)
        }
    }

    // Completes the hello handshake of a connected endpoint whose auth token matches:
    // checks the presented identity, settles duplicate links and opens the session.
    private fun completeHelloAuthentication(
        endpointId: String,
        token: ByteArray,
        profile: LocalProfile,
        endpointEpoch: Long,
    ) {
        // Only a connected endpoint on a running transport may authenticate, and the verified
        // token must still equal the stored one.
        if (!started || !connectedEndpoints.contains(endpointId)) return
        val expectedToken = authTokens[endpointId]
        if (expectedToken == null || !expectedToken.contentEquals(token)) return
        val hint = endpointHints[endpointId]
        // The authenticated device id must match the id this endpoint advertised.
        if (hint != null && hint.deviceId != profile.deviceId) {
            disconnectInvalid(endpointId, "advertised identity changed", endpointEpoch)
            return
        }
        // A known peer's stored public key pins the identity; a different key is refused.
        val knownPeer = repository.snapshot.value.peers.firstOrNull { it.deviceId == profile.deviceId }
        if (knownPeer?.publicKey != null && knownPeer.publicKey != profile.publicKey) {
            disconnectInvalid(endpointId, "known identity key changed", endpointEpoch)
            return
        }
        if (repository.isPeerBlocked(profile.deviceId)) {
            disconnectInvalid(endpointId, "blocked identity", endpointEpoch)
            return
        }
        if (!meshLinkPolicy.allows(profile.deviceId)) {
            disconnectInvalid(endpointId, "direct link disabled by debug topology", endpointEpoch)
            return
        }
        // A second HELLO on an authenticated endpoint: with identical id and keys it only clears
        // the deadlines and refreshes the hint time; with any difference the endpoint is
        // disconnected.
        val existing = sessions[endpointId]
        if (existing != null) {
            if (existing.profile.deviceId == profile.deviceId &&
                existing.profile.publicKey == profile.publicKey &&
                existing.profile.encryptionPublicKey == profile.encryptionPublicKey
            ) {
                authenticationJobs.remove(endpointId)?.cancel()
                requestDeadlineJobs.remove(endpointId)?.cancel()
                requestedEndpoints.remove(endpointId)
                endpointHintSeenAt[endpointId] = SystemClock.elapsedRealtime()
                diagnostics.record(
                    DiagnosticCategory.Authentication,
                    "duplicate_hello_ignored",
                    "Ignored duplicate authentication packet",
                    peerId = profile.deviceId,
                )
            } else {
                disconnectInvalid(endpointId, "authenticated identity changed", endpointEpoch)
            }
            return
        }
        authenticationJobs.remove(endpointId)?.cancel()
        requestDeadlineJobs.remove(endpointId)?.cancel()
        requestedEndpoints.remove(endpointId)
        endpointHints[endpointId] = AdvertisedPeer(profile.deviceId, profile.displayName)
        endpointHintSeenAt[endpointId] = SystemClock.elapsedRealtime()
        // A missing direction counts as outgoing.
        val incoming = incomingConnections[endpointId] ?: false
        // Other authenticated endpoints of the same device are collected before the tie-break.
        val duplicates = sessions.values.filter {
            it.endpointId != endpointId && it.profile.deviceId == profile.deviceId
        }
        // CanonicalConnectionPolicy decides from both device ids and the link directions whether
        // this candidate survives; if not, this endpoint is retired and the existing sessions
        // stay.
        if (!CanonicalConnectionPolicy.shouldKeepCandidate(
                identityManager.profile.deviceId,
                profile.deviceId,
                incoming,
                duplicates.map { it.incoming },
            )
        ) {
            diagnostics.record(
                DiagnosticCategory.Connection,
                "duplicate_link_retired",
                "Retired duplicate connection after deterministic tie-break",
                peerId = profile.deviceId,
            )
            cleanupEndpoint(endpointId, endpointEpoch, retire = true, disconnect = true, expectDisconnect = true)
            return
        }
        var session: AuthenticatedSession? = null
        // repository.authenticatePeer returns a link generation or null; the session is stored
        // only with a generation and only while runIfPeerAuthorized allows the peer, otherwise the
        // endpoint is disconnected.
        repository.runIfPeerAuthorized(profile.deviceId) {
            val generation = repository.authenticatePeer(
                profile.deviceId,
                profile.displayName,
                profile.publicKey,
                profile.encryptionPublicKey,
                profile.capabilities,
                quality = endpointBandwidth[endpointId] ?: NearbyLinkQuality.Unknown,
            )
            if (generation != null) {
                val authenticated = AuthenticatedSession(endpointId, endpointEpoch, generation, profile, incoming)
                sessions[endpointId] = authenticated
                session = authenticated
            }
        }
        if (session == null) {
            disconnectInvalid(endpointId, "blocked identity", endpointEpoch)
            return
        }
        // Duplicates are closed after the new session is stored, so their cleanup finds another
        // session for the device and does not report the peer as lost.
        duplicates.forEach {
            cleanupEndpoint(it.endpointId, it.endpointEpoch, retire = true, disconnect = true, expectDisconnect = true)
        }
        // Clearing the flush claim lets the following flushPeer start a flush on this new session.
        flushingPeers.remove(profile.deviceId)
        pendingPeerRecoveries.remove(profile.deviceId)
        relayCoordinator.onAuthenticated(profile)
        diagnostics.authenticated(profile.deviceId, profile.displayName, endpointId)
        // knownPeer was read before authenticatePeer, so its isConnected and lastSeenAt describe
        // the peer as it was before this link.
        maybeNotifyNearbyFriend(knownPeer)
        Log.i(Tag, "Authenticated ${profile.displayName} (${profile.deviceId.take(8)})")
        flushPeer(profile.deviceId)
        flushMesh()
    }

    /**
     * Alerts only for a friend that was not connected, has nearby alerts on, with the global
     * switch on, and was last seen at least NearbyAlertCooldownMillis (5 min) ago or never. For
     * example, a friend last seen 2 minutes ago gets no alert.
     */
    private fun maybeNotifyNearbyFriend(peer: Peer?) {
        if (peer == null ||
            peer.friendship != FriendshipState.Friend ||
            peer.isConnected ||
            !peer.nearbyAlerts ||
            !repository.snapshot.value.nearbyAlerts
        ) return
        val now = System.currentTimeMillis()
        if (peer.lastSeenAt <= 0L || now - peer.lastSeenAt >= NearbyAlertCooldownMillis) {
            notifier.nearbyFriend(peer.deviceId, peer.displayName)
        }
    }

    private suspend fun handleDomainEnvelope(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
    ) {
        // Requires the session of the same epoch; packets from an unauthenticated link are
        // dropped.
        val session = sessions[endpointId]?.takeIf { it.endpointEpoch == endpointEpoch } ?: return
        // A peer blocked after authenticating is disconnected on its next packet.
        if (repository.isPeerBlocked(session.profile.deviceId)) {
            cleanupEndpoint(endpointId, endpointEpoch, retire = true, disconnect = true, expectDisconnect = true)
            return
        }
        // The sender must be the authenticated peer, the recipient must be this device, and the
        // signature must verify against the peer's key; any mismatch disconnects.
        if (envelope.senderId != session.profile.deviceId ||
            envelope.recipientId != identityManager.profile.deviceId ||
            !protocolCodec.verify(envelope, session.profile.publicKey)
        ) {
            disconnectInvalid(endpointId, "invalid signed envelope", endpointEpoch)
            return
        }
        // Re-checked after suspension points because the endpoint or session may change during
        // them.
        fun endpointIsCurrent(): Boolean =
            endpointLifecycles.isCurrent(endpointId, endpointEpoch) &&
                sessions[endpointId] === session

        if (!endpointIsCurrent()) return

        when (envelope.type) {
            // A relay permit or revocation the coordinator rejects disconnects the link.
            PacketType.RelayPermit, PacketType.RelayRevocation ->
                if (!relayCoordinator.handleEnvelope(envelope, session.profile)) {
                    disconnectInvalid(endpointId, "invalid relay authorization", endpointEpoch)
                }
            PacketType.CallSignal -> handleCallSignal(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            PacketType.MeshRelay -> handleMeshRelay(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            PacketType.MeshFileTransfer -> handleMeshFileBinding(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            PacketType.MeshHopAck -> handleMeshHopAck(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            PacketType.DiagnosticPing -> handleDiagnosticPing(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            PacketType.DiagnosticPong -> handleDiagnosticPong(envelope, session)
            PacketType.Photo -> handlePhotoMetadata(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            PacketType.PhotoTransfer -> handlePhotoBinding(
                endpointId,
                endpointEpoch,
                envelope,
                session,
            )
            // UWB find and ranging packets are handed to the UWB coordinator as they are.
            PacketType.FindRequest,
            PacketType.FindResponse,
            PacketType.UwbOffer,
            PacketType.UwbAnswer,
            PacketType.FindStop,
            -> uwbCoordinator.handleEnvelope(envelope)
            else -> {
                // Everything else goes to the repository; the outcome may acknowledge one of our
                // messages, ask us to acknowledge theirs, and carry a notification.
                val outcome = repository.receive(envelope)
                // The endpoint may have been replaced while receiving.
                if (!endpointIsCurrent() || !outcome.accepted) return
                meshController.observeDirectOutcome(envelope, outcome)
                // An acknowledged message ends its retry cooldown and progress, and any photo
                // payload still sending for it is cancelled.
                outcome.acknowledgedEnvelopeId?.let { messageId ->
                    outboxRetryGate.acknowledged(messageId)
                    repository.clearTransferProgress(messageId)
                    // Retire every outgoing payload still bound to the acknowledged message.
                    outgoingPhotos.entries
                        .filter { it.value.messageId == messageId }
                        .forEach { (key, transfer) ->
                            synchronized(transfer) {
                                activePhotoMessages.remove(messageId)
                                if (outgoingPhotos.remove(key, transfer)) {
                                    runCatching { client.cancelPayload(key.payloadId) }
                                    transfer.payload.close()
                                }
                            }
                        }
                    activePhotoMessages.remove(messageId)
                }
                // The ack is sent over the same session the packet came from.
                outcome.ackEnvelopeId?.let { sendAck(session, it) }
                dispatchNotification(outcome)
                flushMesh()
            }
        }
    }

    /**
     * Call signals must be end-to-end encrypted, decode cleanly and match the envelope's sender,
     * recipient and authenticated peer; any failure disconnects the link, and only a matching
     * signal reaches the call runtime as a Nearby-route signal.
     */
    private fun handleCallSignal(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        if (!protocolCodec.isEndToEndEncrypted(envelope)) {
            disconnectInvalid(endpointId, "unencrypted call signal", endpointEpoch)
            return
        }
        runCatching {
            CallSignalCodec.decode(protocolCodec.body(envelope))
        }.onSuccess { signal ->
            if (!CallSignalEnvelopeBinding.matches(
                    signal = signal,
                    envelope = envelope,
                    localDeviceId = identityManager.profile.deviceId,
                    authenticatedPeerId = session.profile.deviceId,
                )
            ) {
                disconnectInvalid(endpointId, "call signal identity mismatch", endpointEpoch)
                return
            }
            callRuntime.receiveVerifiedSignal(signal, CallRoute.Nearby)
        }.onFailure {
            disconnectInvalid(endpointId, "invalid call signal", endpointEpoch)
        }
    }

    /**
     * Answers a ping with a pong carrying the same pingId over the same session; a ping that
     * cannot be parsed disconnects, while a pong that cannot be built is dropped silently.
     */
    private fun handleDiagnosticPing(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        val pingId = runCatching { protocolCodec.diagnosticPingId(envelope) }.getOrElse {
            disconnectInvalid(endpointId, "invalid diagnostic ping", endpointEpoch)
            return
        }
        runCatching {
            protocolCodec.create(
                PacketType.DiagnosticPong,
                session.profile.deviceId,
                JSONObject().put("pingId", pingId),
            )
        }.onSuccess { pong ->
            sendImmediate(endpointId, endpointEpoch, pong.bytes, session)
        }
    }

    /**
     * A pong settles only the ping it names; one from a different peer cancels that ping's timeout
     * without reporting a latency.
     */
    private fun handleDiagnosticPong(
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        val pingId = runCatching { protocolCodec.diagnosticPingId(envelope) }.getOrNull()
            ?: return
        val pending = pendingDiagnosticPings.remove(pingId) ?: return
        if (pending.peerId != session.profile.deviceId) {
            pending.timeout.cancel()
            return
        }
        pending.timeout.cancel()
        // Latency is measured on elapsedRealtime from the send time and clamped to zero.
        diagnostics.pingResult(
            peerId = pending.peerId,
            latencyMillis = (SystemClock.elapsedRealtime() - pending.startedAtElapsed).coerceAtLeast(0L),
        )
    }

    /**
     * Hands a relayed mesh packet to the mesh controller and then acts on the result only if the
     * same session is still current, since handleRelay suspends.
     */
    private suspend fun handleMeshRelay(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        val packet = runCatching { protocolCodec.meshRelayPacket(envelope) }.getOrElse {
            disconnectInvalid(endpointId, "invalid mesh relay envelope", endpointEpoch)
            return
        }
        val result = meshController.handleRelay(session.profile.deviceId, packet)
        if (
            !endpointLifecycles.isCurrent(endpointId, endpointEpoch) ||
            sessions[endpointId] !== session
        ) {
            return
        }
        if (!result.accepted) {
            Log.w(
                MeshTag,
                "Dropping rejected mesh packet from ${session.profile.deviceId.take(8)}",
            )
            diagnostics.record(
                category = DiagnosticCategory.Mesh,
                code = "mesh_packet_rejected",
                message = "Rejected relayed packet",
                severity = DiagnosticSeverity.Warning,
                peerId = session.profile.deviceId,
            )
            return
        }
        // A hop ack tells the sending relay that this device took custody.
        if (result.sendHopAck) {
            result.key?.let { sendMeshHopAck(session, it) }
        }
        // If the record needs a photo, bindings on this link that already wait for this packet key
        // are tried, because their FILE may have completed before the record existed.
        if (result.needsPhoto) {
            result.key?.let { key ->
                incomingMeshBindings
                    .filter { (payloadKey, binding) ->
                        payloadKey.endpointId == endpointId &&
                            payloadKey.endpointEpoch == endpointEpoch &&
                            binding.packetKey == key
                    }
                    .keys
                    .forEach { tryFinalizeMeshPhoto(it) }
            }
        }
        result.receiveOutcome?.let { dispatchNotification(it) }
        if (result.shouldForward || result.receiveOutcome != null) {
            flushMesh()
        }
    }

    private fun handleMeshFileBinding(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        // Stores a mesh FILE binding for this link, up to 32 bindings; replacing an existing key
        // is allowed at the cap. An overflowing binding is marked discarded and its payload
        // cancelled.
        val binding = runCatching { protocolCodec.meshFileTransferBinding(envelope) }.getOrElse {
            disconnectInvalid(endpointId, "invalid mesh FILE binding", endpointEpoch)
            return
        }
        val key = MeshPacketKey(binding.originId, binding.envelopeId)
        val payloadKey = PayloadKey(endpointId, endpointEpoch, binding.payloadId)
        var cleanupPayload = false
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            if (sessions[endpointId] !== session) return@runIfCurrent
            if (
                incomingMeshBindings.size >= 32 &&
                !incomingMeshBindings.containsKey(payloadKey)
            ) {
                rememberDiscardedPayload(payloadKey)
                cleanupPayload = true
                return@runIfCurrent
            }
            incomingMeshBindings[payloadKey] = IncomingMeshBinding(
                binding = binding,
                packetKey = key,
                linkPeerId = session.profile.deviceId,
            )
            tryFinalizeMeshPhoto(payloadKey)
        }
        // The cancel runs outside the epoch block.
        if (cleanupPayload) runCatching { client.cancelPayload(binding.payloadId) }
    }

    private fun handleMeshHopAck(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        val ack = runCatching { protocolCodec.meshHopAck(envelope) }.getOrElse {
            disconnectInvalid(endpointId, "invalid mesh hop acknowledgement", endpointEpoch)
            return
        }
        val key = MeshPacketKey(ack.originId, ack.envelopeId)
        // Only the active forward to this peer with the same packet key and the same session is
        // completed; removal under the lock makes the ack, the timeout and a failure settle the
        // forward exactly once.
        val completedAttempt = synchronized(meshForwardLock) {
            val attempt = activeMeshForwards[session.profile.deviceId]
            if (
                attempt == null || attempt.record.key != key ||
                attempt.session !== session ||
                !activeMeshForwards.remove(session.profile.deviceId, attempt)
            ) {
                return
            }
            // Custody is confirmed, so photo payloads still sending for this forward are
            // cancelled.
            abortOutgoingMeshPhotos(attempt)
            attempt
        }
        // After recording the forward, the flush lets the next mesh record go to this peer.
        meshController.markForwarded(key, session.profile.deviceId)
        completedAttempt.timeout?.cancel()
        Log.i(
            MeshTag,
            "Stored ${key.envelopeId.take(8)} on ${session.profile.deviceId.take(8)} at hop ${completedAttempt.record.hopCount + 1}",
        )
        diagnostics.record(
            category = DiagnosticCategory.Mesh,
            code = "mesh_custody_received",
            message = "Relay accepted durable custody at hop ${completedAttempt.record.hopCount + 1}",
            peerId = session.profile.deviceId,
            packetId = key.envelopeId,
        )
        flushMesh()
    }

    /**
     * Builds the hop ack for the given packet key and sends it over the session's own endpoint and
     * epoch; a build failure sends nothing.
     */
    private fun sendMeshHopAck(
        session: AuthenticatedSession,
        key: MeshPacketKey,
    ) {
        val ack = runCatching {
            meshController.buildHopAck(session.profile.deviceId, key)
        }.getOrNull() ?: return
        sendImmediate(session.endpointId, session.endpointEpoch, ack.bytes, session)
    }

    /**
     * Stages photo metadata for this link, or acknowledges at once. Metadata reusing a stored
     * message id with different type, size, hash or dimensions disconnects. At most
     * MaxStagedPhotoMetadata (32) entries are staged; an overflowing one is ignored and its
     * bindings cancelled.
     */
    private fun handlePhotoMetadata(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        val photo = runCatching { protocolCodec.photoSpec(envelope) }.getOrElse {
            disconnectInvalid(endpointId, "invalid photo metadata", endpointEpoch)
            return
        }
        val key = PhotoKey(endpointId, endpointEpoch, photo.messageId)
        val existing = repository.receivedPhotoAttachment(photo.messageId, session.profile.deviceId)
        if (existing != null && (
                existing.mimeType != photo.mimeType ||
                    existing.byteSize != photo.byteSize ||
                    existing.sha256 != photo.sha256 ||
                    existing.width != photo.width ||
                    existing.height != photo.height
            )
        ) {
            disconnectInvalid(endpointId, "photo ID was reused with different metadata", endpointEpoch)
            return
        }
        // Photos that cannot be received or are already stored are acknowledged without a transfer.
        val duplicate = !canReceivePhoto(session.profile.deviceId) ||
            repository.verifyStoredPhoto(photo, session.profile.deviceId)
        var acknowledgeExisting = false
        // All map changes happen under the current epoch and the exact session.
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            if (sessions[endpointId] !== session) return@runIfCurrent
            if (duplicate) {
                incomingPhotoBindings
                    .filter {
                        it.key.endpointId == endpointId &&
                            it.key.endpointEpoch == endpointEpoch &&
                            it.value.binding.messageId == photo.messageId
                    }
                    .keys
                    .forEach {
                        rememberDiscardedPayload(it)
                        cleanupIncomingPayload(it, cancel = true)
                    }
                rememberIgnoredPhoto(key)
                acknowledgeExisting = true
                return@runIfCurrent
            }
            if (incomingPhotoMetadata.size >= MaxStagedPhotoMetadata && !incomingPhotoMetadata.containsKey(key)) {
                rememberIgnoredPhoto(key)
                incomingPhotoBindings
                    .filter {
                        it.key.endpointId == endpointId &&
                            it.key.endpointEpoch == endpointEpoch &&
                            it.value.binding.messageId == photo.messageId
                    }
                    .keys
                    .forEach {
                        rememberDiscardedPayload(it)
                        cleanupIncomingPayload(it, cancel = true)
                    }
                return@runIfCurrent
            }
            // A photo ignored earlier on this link becomes acceptable again once its metadata is
            // staged.
            ignoredPhotos.remove(key)
            incomingPhotoMetadata[key] = IncomingPhotoMetadata(envelope, photo)
            incomingPhotoBindings
                .filter {
                    it.key.endpointId == endpointId &&
                        it.key.endpointEpoch == endpointEpoch &&
                        it.value.binding.messageId == photo.messageId
                }
                .keys
                .forEach { tryFinalizePhoto(it) }
        }
        // The ack is sent outside the epoch block.
        if (acknowledgeExisting) {
            sendAck(session, photo.messageId)
        }
    }

    private fun handlePhotoBinding(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession
    ) {
        // Stages the binding between a message id and a FILE payload id. A binding for an ignored
        // photo is discarded; beyond MaxStagedPhotoBindings (32) the binding is refused and the
        // photo ignored; otherwise it is stored and finalization is tried.
        val binding = runCatching {
            protocolCodec.photoTransferBinding(envelope)
        }.getOrElse {
            disconnectInvalid(endpointId, "invalid photo FILE binding", endpointEpoch)
            return
        }
        val key = PayloadKey(endpointId, endpointEpoch, binding.payloadId)
        val photoKey = PhotoKey(endpointId, endpointEpoch, binding.messageId)
        var shouldCancel = false
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            if (sessions[endpointId] !== session) return@runIfCurrent
            if (ignoredPhotos.containsKey(photoKey)) {
                rememberDiscardedPayload(key)
                cleanupIncomingPayload(key, cancel = true)
                shouldCancel = true
            } else if (
                incomingPhotoBindings.size >= MaxStagedPhotoBindings &&
                !incomingPhotoBindings.containsKey(key)
            ) {
                // Too many pending photo bindings: decline this FILE and drop any
                // photo metadata that already arrived for it.
                rememberDiscardedPayload(key)
                rememberIgnoredPhoto(photoKey)
                incomingPhotoMetadata.remove(photoKey)
                shouldCancel = true
            } else {
                incomingPhotoBindings[key] = IncomingPhotoBinding(envelope, binding)
                tryFinalizePhoto(key)
            }
        }
        // The cancel runs outside the epoch block.
        if (shouldCancel) runCatching { client.cancelPayload(binding.payloadId) }
    }

    /**
     * Photos are accepted from friend-authorized peers, or from peers with a knock this device
     * sent or that was accepted.
     */
    private fun canReceivePhoto(peerId: String): Boolean {
        val snapshot = repository.snapshot.value
        return if (repository.isFriendAuthorized(peerId)) true else snapshot.knocks.any {
            it.peerId == peerId && (it.direction == Direction.Outgoing || it.status == RequestStatus.Accepted)
        }
    }

    /**
     * Launches finalization once the FILE, its SUCCESS update, its binding and the metadata for
     * the bound message id are all present. The binding must agree with the metadata on size, hash
     * and message id and name this payload id; a mismatch drops the file and disconnects the link.
     */
    private fun tryFinalizePhoto(key: PayloadKey) {
        val binding = incomingPhotoBindings[key] ?: return
        val metadata = incomingPhotoMetadata[
            PhotoKey(key.endpointId, key.endpointEpoch, binding.binding.messageId)
        ] ?: return
        val payload = incomingFiles[key] ?: return
        val update = incomingUpdates[key] ?: return
        if (update.status != PayloadTransferUpdate.Status.SUCCESS) return
        val bound = binding.binding
        if (bound.byteSize != metadata.spec.byteSize ||
            bound.sha256 != metadata.spec.sha256 ||
            metadata.spec.messageId != bound.messageId ||
            payload.id != bound.payloadId
        ) {
            cleanupIncomingPayload(key, cancel = true)
            disconnectInvalid(key.endpointId, "photo metadata does not match its FILE binding", key.endpointEpoch)
            return
        }
        if (!incomingFinalizing.add(key)) return
        scope.launch { finalizeIncomingPhoto(key, metadata, payload) }
    }

    /**
     * Copies the received file into a temp file, checks and commits it, and hands it to the
     * repository. Any early return or exception leaves the temp or committed file discarded, and
     * finally always releases the incoming payload.
     */
    private suspend fun finalizeIncomingPhoto(
        key: PayloadKey,
        metadata: IncomingPhotoMetadata,
        payload: Payload
    ) {
        var temporary: File? = null
        var committed: File? = null
        try {
            val source = payload.asFile() ?: return
            val payloadBytes = source.size
            // A negative size is unknown and skips this comparison; the copy enforces the exact
            // size anyway.
            if (payloadBytes >= 0L && payloadBytes != metadata.spec.byteSize) return
            val incomingTemp = photoProcessor.createIncomingTemp(metadata.spec.messageId)
            temporary = incomingTemp
            val parent = incomingTemp.parentFile
            // Keep 32 MiB of free space beyond the photo itself.
            if (
                parent != null && parent.usableSpace < metadata.spec.byteSize + 33554432L ||
                !photoProcessor.hasCapacityFor(metadata.spec.byteSize)
            ) {
                return
            }
            val copied = copyNearbyFile(payload, incomingTemp, metadata.spec.byteSize)
            if (!copied) return
            if (!photoProcessor.verifyIncoming(incomingTemp, metadata.spec)) return
            val stored = photoProcessor.commitIncoming(
                incomingTemp,
                metadata.envelope.senderId + ":" + metadata.spec.messageId
            )
            // From here on, failures discard the committed file instead of the temporary one.
            committed = stored
            temporary = null
            val outcome = repository.receivePhoto(metadata.envelope, metadata.spec, stored)
            if (outcome.accepted) {
                meshController.observeDirectOutcome(metadata.envelope, outcome)
                // The ack goes only over a session of the same epoch whose peer is the sender.
                outcome.ackEnvelopeId?.let { ackId ->
                    sessions[key.endpointId]?.takeIf {
                        it.endpointEpoch == key.endpointEpoch && it.profile.deviceId == metadata.envelope.senderId
                    }?.let { sendAck(it, ackId) }
                }
                dispatchNotification(outcome)
                flushMesh()
            } else {
                // A photo the repository refuses is deleted from storage.
                photoProcessor.discard(stored)
            }
        } catch (exception: Exception) {
            Log.w(Tag, "Could not finalize photo ${metadata.spec.messageId}", exception)
            committed?.let(photoProcessor::discard)
        } finally {
            temporary?.let(photoProcessor::discard)
            // The payload is released without a cancel because the transfer already completed.
            cleanupIncomingPayload(key, cancel = false)
        }
    }

    /**
     * Same pattern for relayed photos: the mesh record and its photo spec replace the metadata,
     * and the binding must name this payload and the record's origin, envelope, size and hash.
     */
    private fun tryFinalizeMeshPhoto(key: PayloadKey) {
        val binding = incomingMeshBindings[key] ?: return
        val record = meshController.record(binding.packetKey) ?: return
        val payload = incomingFiles[key] ?: return
        val update = incomingUpdates[key] ?: return
        if (update.status != PayloadTransferUpdate.Status.SUCCESS) return
        val spec = meshController.photoSpec(record) ?: return
        val bound = binding.binding
        if (
            payload.id != bound.payloadId ||
            bound.envelopeId != record.key.envelopeId ||
            bound.originId != record.key.originId ||
            bound.byteSize != spec.byteSize ||
            bound.sha256 != spec.sha256
        ) {
            cleanupIncomingPayload(key, cancel = true)
            disconnectInvalid(
                key.endpointId,
                "mesh photo metadata does not match its FILE binding",
                key.endpointEpoch
            )
            return
        }
        if (!incomingFinalizing.add(key)) return
        scope.launch {
            finalizeIncomingMeshPhoto(key, binding, record, payload, spec)
        }
    }

    /**
     * Photos addressed to this device are committed into local photo storage; others are committed
     * into relay storage. The mesh controller then decides whether the photo is accepted, needs a
     * hop ack, produces a notification or should be forwarded.
     */
    private suspend fun finalizeIncomingMeshPhoto(
        key: PayloadKey,
        incomingBinding: IncomingMeshBinding,
        record: MeshPacketRecord,
        payload: Payload,
        spec: PhotoSpec,
    ) {
        var tempFile: File? = null
        var committed: File? = null
        var relay = false
        try {
            val size = payload.asFile()?.size ?: return
            // A negative size means the sender did not announce one, so it is not compared.
            if (size >= 0L && size != spec.byteSize) return
            val forMe = record.recipientId == identityManager.profile.deviceId
            if (forMe) {
                // Capacity is checked in the store that will keep the photo.
                if (!photoProcessor.hasCapacityFor(spec.byteSize)) return
            } else if (!meshController.hasRelayPhotoCapacity(spec.byteSize)) {
                return
            }
            tempFile = photoProcessor.createIncomingTemp(record.key.envelopeId)
            val parent = tempFile.parentFile
            // Leave headroom on the volume beyond the photo itself.
            if (parent != null && parent.usableSpace < spec.byteSize + MinimumFreeSpaceReserve) return
            if (!copyNearbyFile(payload, tempFile, spec.byteSize)) return
            if (!photoProcessor.verifyIncoming(tempFile, spec)) return
            if (forMe) {
                committed = photoProcessor.commitIncoming(
                    tempFile,
                    "${record.key.originId}:${record.key.envelopeId}",
                )
                tempFile = null
            } else {
                relay = true
                committed = meshController.commitRelayPhoto(tempFile, record.key)
                // The relay branch removes the temp file itself, since relay storage holds the
                // committed copy.
                photoProcessor.discard(tempFile)
                tempFile = null
            }
            val result = meshController.completePhoto(record.key, committed, relay)
            // A refused photo is removed from whichever store received it.
            if (!result.accepted) {
                if (relay) {
                    meshController.discardRelayPhoto(committed)
                } else {
                    photoProcessor.discard(committed)
                }
                return
            }
            // The hop ack goes only over the same endpoint epoch and to the peer the binding came
            // from.
            result.key?.takeIf { result.sendHopAck }?.let { ackKey ->
                // Only acknowledge over the same link session the photo arrived on.
                sessions[key.endpointId]
                    ?.takeIf {
                        it.endpointEpoch == key.endpointEpoch &&
                            it.profile.deviceId == incomingBinding.linkPeerId
                    }
                    ?.let { sendMeshHopAck(it, ackKey) }
            }
            result.receiveOutcome?.let { dispatchNotification(it) }
            if (result.shouldForward || result.receiveOutcome != null) {
                flushMesh()
            }
        } catch (e: Exception) {
            Log.w(MeshTag, "Could not finalize mesh photo ${record.key.envelopeId}", e)
            // The relay flag, set before the relay commit, picks which store a failed photo is
            // removed from.
            if (relay) {
                meshController.discardRelayPhoto(committed)
            } else if (committed != null) {
                photoProcessor.discard(committed)
            }
        } finally {
            tempFile?.let { photoProcessor.discard(it) }
            cleanupIncomingPayload(key, false)
        }
    }

    /**
     * Copies a received FILE into the destination and returns true only when exactly expectedBytes
     * were copied and synced. Sizes outside 1..MaxPhotoBytes are refused up front, and the copy
     * stops as soon as the running total passes the expected size: expecting 1,000 bytes from a
     * 1,200-byte stream returns false. A URI source is opened through the content resolver,
     * otherwise the parcel file descriptor is used.
     */
    private fun copyNearbyFile(payload: Payload, destination: File, expectedBytes: Long): Boolean {
        if (expectedBytes !in 1L..MaxPhotoBytes) return false
        val file = payload.asFile() ?: return false
        val input: InputStream = file.asUri()?.let { uri ->
            runCatching { appContext.contentResolver.openInputStream(uri) }.getOrNull()
        } ?: runCatching { ParcelFileDescriptor.AutoCloseInputStream(file.asParcelFileDescriptor()) }.getOrNull()
            ?: return false
        return runCatching {
            input.use { raw ->
                BufferedInputStream(raw).use { buffered ->
                    FileOutputStream(destination).use { fileOut ->
                        val out = BufferedOutputStream(fileOut)
                        val buffer = ByteArray(FileCopyBufferBytes)
                        var total = 0L
                        while (true) {
                            val read = buffered.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > expectedBytes || total > MaxPhotoBytes) return@runCatching false
                            out.write(buffer, 0, read)
                        }
                        out.flush()
                        // fd.sync() forces the bytes to storage before the file is verified and
                        // committed.
                        fileOut.fd.sync()
                        total == expectedBytes
                    }
                }
            }
        }.getOrDefault(false)
    }

    /**
     * Removes every trace of an incoming payload key and can be called repeatedly. Bindings, their
     * photo metadata and ignore marks, the update, receive time and finalize mark are removed even
     * if no file was registered; a registered file is optionally cancelled, its URI-backed copy
     * deleted, and the payload closed.
     */
    private fun cleanupIncomingPayload(key: PayloadKey, cancel: Boolean) {
        if (cancel) {
            diagnostics.transferFinished(
                key.payloadId,
                "Incoming transfer canceled",
            )
        }
        val photoBinding = incomingPhotoBindings.remove(key)
        incomingMeshBindings.remove(key)
        photoBinding?.binding?.messageId?.let { messageId ->
            val photoKey = PhotoKey(key.endpointId, key.endpointEpoch, messageId)
            incomingPhotoMetadata.remove(photoKey)
            ignoredPhotos.remove(photoKey)
        }
        incomingUpdates.remove(key)
        incomingFileReceivedAt.remove(key)
        incomingFinalizing.remove(key)
        val payload = incomingFiles.remove(key) ?: return
        if (cancel) {
            runCatching { client.cancelPayload(payload.id) }
        }
        runCatching {
            payload.asFile()?.asUri()?.let { uri ->
                appContext.contentResolver.delete(uri, null, null)
            }
        }
        payload.close()
    }

    /**
     * Sends an Ack naming the envelope id, encrypted to the peer's key when it has one; if the
     * envelope cannot be built nothing is sent.
     */
    private fun sendAck(
        session: AuthenticatedSession,
        envelopeId: String,
    ) {
        val envelope = runCatching {
            protocolCodec.create(
                type = PacketType.Ack,
                recipientId = session.profile.deviceId,
                body = JSONObject().put("envelopeId", envelopeId),
                recipientEncryptionPublicKey = session.profile.encryptionPublicKey
                    .takeIf { it.isNotBlank() },
            )
        }.getOrNull() ?: return
        sendImmediate(session.endpointId, session.endpointEpoch, envelope.bytes, session)
    }

    /**
     * Turns a receive outcome into a notification; a prominent alert needs the global friend
     * alerts switch, a friend peer and that peer's prominent setting, and an unknown peer is shown
     * as Nearby person.
     */
    private fun dispatchNotification(outcome: ReceiveOutcome) {
        val peerId = outcome.peerId ?: return
        val snapshot = repository.snapshot.value
        val peer = snapshot.peers.firstOrNull { it.deviceId == peerId }
        val peerName = peer?.displayName ?: "Nearby person"
        val preview = outcome.preview.orEmpty()
        val prominent = snapshot.friendAlerts &&
            peer?.friendship == FriendshipState.Friend &&
            peer.prominentAlerts
        when (outcome.notification) {
            IncomingNotification.None -> Unit
            IncomingNotification.FriendRequest ->
                notifier.friendRequest(peerId, peerName, preview)
            IncomingNotification.FriendAccepted ->
                notifier.friendAccepted(peerId, peerName)
            IncomingNotification.Knock ->
                notifier.knock(peerId, peerName, preview, outcome.urgent, prominent)
            IncomingNotification.Message ->
                notifier.message(peerId, peerName, preview, prominent)
        }
    }

    /**
     * Each outbox kick runs recovery and a mesh pass, so newly queued items do not wait for the
     * retry loop.
     */
    private fun observeOutbox() {
        scope.launch {
            repository.outboxKicks.collect {
                recoverPendingOutbox()
                flushMesh()
            }
        }
    }

    private fun observeBlockedPeers() {
        scope.launch {
            // The current block state is checked again before every session of that device is
            // closed.
            repository.blockedPeers.collect { blocked ->
                if (!repository.isPeerBlocked(blocked)) return@collect
                sessions.values.filter { it.profile.deviceId == blocked }.forEach {
                    cleanupEndpoint(it.endpointId, it.endpointEpoch, retire = true, disconnect = true, expectDisconnect = true)
                }
            }
        }
    }

    private fun observeProfile() {
        scope.launch {
            repository.snapshot
                .map { snapshot -> snapshot.profile.displayName to snapshot.profile.capabilities }
                .distinctUntilChanged()
                // The current profile is already advertised; react only to later changes.
                .drop(1)
                .collect {
                    if (!started) return@collect
                    scheduleSurfaceRefresh("local profile changed")
                    broadcastProfile()
                }
        }
    }

    /**
     * Every OutboxRetryMillis (15 s) it prunes idle photo transfers and mesh data, restarts any
     * surface that is not ready and not refreshing, recovers pending outbox items and runs a mesh
     * pass; it ends when the scope is cancelled.
     */
    private fun startRetryLoop() {
        scope.launch {
            while (isActive) {
                delay(OutboxRetryMillis)
                pruneStalePhotoTransfers(System.currentTimeMillis())
                meshController.prune()
                if (started &&
                    !surfaceRefreshInProgress &&
                    !advertisingReady
                ) {
                    startAdvertising()
                }
                if (started &&
                    !surfaceRefreshInProgress &&
                    !discoveryReady
                ) {
                    startDiscovery()
                }
                recoverPendingOutbox()
                flushMesh()
            }
        }
    }

    /**
     * For each peer with pending outbox items: with a session it flushes; without one it asks for
     * a connection to the peer's freshest hint and, unless relays hold every queued item,
     * schedules surface refreshes on a backoff. Backoff from the first miss: 30 s, then 30 s more,
     * then 5, 15 and 30 minutes between refreshes, checked whenever this runs.
     */
    suspend fun recoverPendingOutbox() {
        pendingRecoveryMutex.withLock {
            if (!started) return@withLock
            val now = SystemClock.elapsedRealtime()
            val pending = repository.pendingOutbox().groupBy { it.peerId }
            // Retry cooldowns are kept only for items still pending.
            outboxRetryGate.retainPending(pending.values.flatten().mapTo(mutableSetOf()) { it.id })
            val activePeers = pending.keys
            val blockedPeers = activePeers.filterTo(mutableSetOf()) { repository.isPeerBlocked(it) }
            // Recovery counters of peers that no longer have pending items, or are blocked, are
            // dropped.
            pendingPeerRecoveries.keys.removeAll { it !in activePeers || it in blockedPeers }

            for ((peerId, packets) in pending) {
                if (peerId in blockedPeers) continue
                val connectedAccount = sessions.values.firstOrNull { it.profile.deviceId == peerId }
                if (connectedAccount != null) {
                    pendingPeerRecoveries.remove(peerId)
                    flushPeer(peerId)
                    continue
                }

                val recovery = pendingPeerRecoveries.computeIfAbsent(peerId) {
                    PendingPeerRecovery(firstMissingAt = now)
                }
                // Connect to the most recently seen endpoint of this peer whose hint is still fresh.
                endpointHints.entries
                    .filter { it.value.deviceId == peerId }
                    .filter {
                        NearbyRecoveryPolicy.isHintFresh(
                            endpointHintSeenAt[it.key] ?: 0L,
                            now
                        )
                    }
                    .maxByOrNull { endpointHintSeenAt[it.key] ?: 0L }
                    ?.key
                    ?.let { requestConnection(it) }

                // Nothing left to recover once relays hold custody of every queued item.
                val hasRelayCustody = packets.all { packet -> meshController.hasRelayCustody(packet.id) }
                if (hasRelayCustody) {
                    pendingPeerRecoveries.remove(peerId)
                    continue
                }

                // The wait counts from the last refresh, or from the first miss before any
                // refresh.
                val waitBase = recovery.lastRefreshAt.takeIf { it > 0L } ?: recovery.firstMissingAt
                val shouldRefresh =
                    now - waitBase >= pendingRecoveryDelay(recovery.attempts)
                if (shouldRefresh) {
                    scheduleSurfaceRefresh("queued messages are waiting for a peer")
                    recovery.lastRefreshAt = now
                    recovery.attempts = recovery.attempts + 1
                }
            }
        }
    }

    /**
     * Removes photo state idle for PhotoTransferTimeoutMillis (15 minutes). Each map is
     * snapshotted first and each entry checked again inside its epoch against the exact value
     * seen, so entries refreshed or replaced in between survive.
     */
    private fun pruneStalePhotoTransfers(nowMs: Long) {
        incomingFileReceivedAt.entries
            .filter { (_, receivedAt) ->
                nowMs - receivedAt >= PhotoTransferTimeoutMillis
            }
            .map { (key, receivedAt) -> key to receivedAt }
            .forEach { (key, receivedAt) ->
                runAtPayloadEpoch(key) {
                    if (
                        incomingFileReceivedAt[key] == receivedAt &&
                        nowMs - receivedAt >= PhotoTransferTimeoutMillis
                    ) {
                        cleanupIncomingPayload(key, cancel = true)
                    }
                }
            }

        // Bindings whose FILE never arrived are discarded and their payload ids remembered.
        incomingPhotoBindings.entries
            .filter { (payloadKey, binding) ->
                !incomingFiles.containsKey(payloadKey) &&
                    nowMs - binding.createdAt >= PhotoTransferTimeoutMillis
            }
            .map { (payloadKey, binding) -> payloadKey to binding }
            .forEach { (payloadKey, expectedBinding) ->
                runAtPayloadEpoch(payloadKey) {
                    if (
                        incomingPhotoBindings[payloadKey] === expectedBinding &&
                        !incomingFiles.containsKey(payloadKey) &&
                        nowMs - expectedBinding.createdAt >= PhotoTransferTimeoutMillis
                    ) {
                        rememberDiscardedPayload(payloadKey)
                        cleanupIncomingPayload(payloadKey, cancel = true)
                    }
                }
            }
        incomingMeshBindings.entries
            .filter { (payloadKey, binding) ->
                !incomingFiles.containsKey(payloadKey) &&
                    nowMs - binding.createdAt >= PhotoTransferTimeoutMillis
            }
            .map { (payloadKey, binding) -> payloadKey to binding }
            .forEach { (payloadKey, expectedBinding) ->
                runAtPayloadEpoch(payloadKey) {
                    if (
                        incomingMeshBindings[payloadKey] === expectedBinding &&
                        !incomingFiles.containsKey(payloadKey) &&
                        nowMs - expectedBinding.createdAt >= PhotoTransferTimeoutMillis
                    ) {
                        rememberDiscardedPayload(payloadKey)
                        cleanupIncomingPayload(payloadKey, cancel = true)
                    }
                }
            }
        incomingPhotoMetadata.entries
            .filter { (_, metadata) ->
                nowMs - metadata.createdAt >= PhotoTransferTimeoutMillis
            }
            .map { (key, metadata) -> key to metadata }
            .forEach { (key, expectedMetadata) ->
                runAtEndpointEpoch(key.endpointId, key.endpointEpoch) {
                    // Metadata is kept while a bound payload for the same message is still being received.
                    val hasLinkedPayload = incomingPhotoBindings.entries.any { (payloadKey, binding) ->
                        payloadKey.endpointId == key.endpointId &&
                            payloadKey.endpointEpoch == key.endpointEpoch &&
                            binding.binding.messageId == key.messageId &&
                            incomingFiles.containsKey(payloadKey)
                    }
                    if (
                        incomingPhotoMetadata[key] === expectedMetadata &&
                        !hasLinkedPayload &&
                        nowMs - expectedMetadata.createdAt >= PhotoTransferTimeoutMillis
                    ) {
                        incomingPhotoMetadata.remove(key, expectedMetadata)
                    }
                }
            }
        // Ignore marks expire, so the photo can be received again later on the same link.
        ignoredPhotos.entries
            .filter { (_, rememberedAt) ->
                nowMs - rememberedAt >= PhotoTransferTimeoutMillis
            }
            .map { (key, rememberedAt) -> key to rememberedAt }
            .forEach { (key, rememberedAt) ->
                runAtEndpointEpoch(key.endpointId, key.endpointEpoch) {
                    if (
                        ignoredPhotos[key] == rememberedAt &&
                        nowMs - rememberedAt >= PhotoTransferTimeoutMillis
                    ) {
                        ignoredPhotos.remove(key, rememberedAt)
                    }
                }
            }
        // Outgoing photos without any transfer update for 15 minutes are aborted; the check runs
        // under the transfer's lock, as abortOutgoingPhoto does.
        outgoingPhotos.entries
            .filter { (_, transfer) ->
                nowMs - transfer.lastActivityAt >= PhotoTransferTimeoutMillis
            }
            .map { (payloadKey, transfer) -> payloadKey to transfer }
            .forEach { (payloadKey, expectedTransfer) ->
                runAtPayloadEpoch(payloadKey) {
                    synchronized(expectedTransfer) {
                        if (
                            outgoingPhotos[payloadKey] === expectedTransfer &&
                            nowMs - expectedTransfer.lastActivityAt >= PhotoTransferTimeoutMillis
                        ) {
                            abortOutgoingPhoto(payloadKey)
                        }
                    }
                }
            }
        outgoingMeshPhotos.entries
            .filter { (_, transfer) ->
                nowMs - transfer.lastActivityAt >= PhotoTransferTimeoutMillis
            }
            .map { (payloadKey, transfer) -> payloadKey to transfer }
            .forEach { (payloadKey, expectedTransfer) ->
                runAtPayloadEpoch(payloadKey) {
                    synchronized(expectedTransfer) {
                        if (
                            outgoingMeshPhotos[payloadKey] === expectedTransfer &&
                            nowMs - expectedTransfer.lastActivityAt >= PhotoTransferTimeoutMillis
                        ) {
                            abortOutgoingMeshPhoto(payloadKey)
                        }
                    }
                }
            }
    }

    private fun runAtPayloadEpoch(payloadKey: PayloadKey, action: () -> Unit) {
        runAtEndpointEpoch(payloadKey.endpointId, payloadKey.endpointEpoch, action)
    }

    /**
     * Runs the action under the epoch when it is current, and runs it directly otherwise, so state
     * left from an old epoch can still be pruned.
     */
    private fun runAtEndpointEpoch(endpointId: String, endpointEpoch: Long, action: () -> Unit) {
        if (!endpointLifecycles.runIfCurrent(endpointId, endpointEpoch, action)) action()
    }

    /**
     * Keeps at most MaxDiscardedPayloadIds (64) keys, evicting whichever key the set's iterator
     * yields first.
     */
    private fun rememberDiscardedPayload(payloadKey: PayloadKey) {
        while (discardedPayloads.size >= MaxDiscardedPayloadIds) {
            val evicted = discardedPayloads.firstOrNull() ?: break
            discardedPayloads.remove(evicted)
        }
        discardedPayloads.add(payloadKey)
    }

    /**
     * Keeps at most MaxIgnoredPhotoIds (64) entries and stamps the key with the current time,
     * which pruning expires after 15 minutes.
     */
    private fun rememberIgnoredPhoto(photoKey: PhotoKey) {
        while (ignoredPhotos.size >= MaxIgnoredPhotoIds) {
            val evicted = ignoredPhotos.keys.firstOrNull() ?: break
            ignoredPhotos.remove(evicted) ?: break
        }
        ignoredPhotos[photoKey] = System.currentTimeMillis()
    }

    /**
     * Sends the local name, keys and sorted capabilities to every session; a packet that cannot be
     * built skips that session only.
     */
    internal fun broadcastProfile() {
        val profile = identityManager.profile
        sessions.values.forEach { session ->
            val envelope = runCatching {
                protocolCodec.create(
                    PacketType.Profile,
                    session.profile.deviceId,
                    JSONObject()
                        .put("displayName", profile.displayName)
                        .put("publicKey", profile.publicKey)
                        .put("encryptionPublicKey", profile.encryptionPublicKey)
                        .put(
                            "capabilities",
                            JSONArray().apply {
                                profile.capabilities.sorted().forEach { put(it) }
                            }
                        )
                )
            }.getOrNull() ?: return@forEach
            sendImmediate(session.endpointId, session.endpointEpoch, envelope.bytes, session)
        }
    }

    /**
     * Starts a mesh pass on the scope: syncs the local outbox into the mesh store and tries to
     * start one forward for each session that advertises mesh-v1.
     */
    fun flushMesh() {
        if (!started) return
        scope.launch {
            meshFlushMutex.withLock {
                if (!started) return@withLock
                meshController.syncLocalOutbox()
                sessions.values
                    .filter { "mesh-v1" in it.profile.capabilities }
                    .forEach { startNextMeshForward(it) }
            }
        }
    }

    /**
     * At most one forward runs per peer. The next record for the peer, including photos only if it
     * advertises photo-v1, is built into a relay envelope before the slot is reserved under the
     * epoch and meshForwardLock.
     */
    private fun startNextMeshForward(session: AuthenticatedSession) {
        val peerDeviceId = session.profile.deviceId
        if (!started ||
            sessions[session.endpointId] !== session ||
            "mesh-v1" !in session.profile.capabilities ||
            activeMeshForwards.containsKey(peerDeviceId)
        ) return
        val record = meshController.nextFor(
            peerId = peerDeviceId,
            allowPhotos = "photo-v1" in session.profile.capabilities,
        ) ?: return
        val relay = runCatching { meshController.buildRelay(record, peerDeviceId) }
            .onFailure { Log.w(MeshTag, "Could not build mesh relay ${record.key.envelopeId}", it) }
            .getOrNull() ?: return
        val forward = ActiveMeshForward(record, session)
        var reserved = false
        endpointLifecycles.runIfCurrent(session.endpointId, session.endpointEpoch) {
            if (!started ||
                sessions[session.endpointId] !== session ||
                synchronized(meshForwardLock) { activeMeshForwards.putIfAbsent(peerDeviceId, forward) } != null
            ) return@runIfCurrent
            reserved = true
        }
        if (!reserved) return
        Log.i(MeshTag, "Forwarding ${record.type} ${record.key.envelopeId.take(8)} to ${peerDeviceId.take(8)} as hop ${record.hopCount + 1}")
        diagnostics.record(DiagnosticCategory.Mesh, "mesh_forward_started", "Forwarding ${record.type.name} as hop ${record.hopCount + 1}", peerId = peerDeviceId, packetId = record.key.envelopeId)
        // The custody wait is MeshPhotoAckTimeoutMillis (3 min) for photos and
        // MeshHopAckTimeoutMillis (30 s) for other records.
        scheduleMeshTimeout(forward, if (record.type == PacketType.Photo) MeshPhotoAckTimeoutMillis else MeshHopAckTimeoutMillis)
        if (record.type == PacketType.Photo) sendMeshPhoto(forward, relay)
        else sendMeshPayload(forward, Payload.fromBytes(relay.bytes).apply { setSensitive(true) }) {}
    }

    /**
     * A photo forward needs the stored file to exist with the spec's size; otherwise the record is
     * removed and the forward failed. The FILE is opened and bound by payload id, registered only
     * while the forward and session are still current, then sent after the relay envelope and
     * binding.
     */
    private fun sendMeshPhoto(active: ActiveMeshForward, relay: EncodedEnvelope) {
        val record = active.record
        val upload = record.photoPath?.let(::File)
        val photoSpec = meshController.photoSpec(record)
        if (upload == null || !upload.isFile || photoSpec == null || upload.length() != photoSpec.byteSize) {
            meshController.removeRecord(record.key)
            failActiveMeshForward(active, "Mesh photo file is missing")
            return
        }
        val payloadResult = runCatching {
            Payload.fromFile(upload).apply {
                setSensitive(true)
                setFileName("mesh-photo.webp")
            }
        }
        payloadResult.onFailure { failActiveMeshForward(active, "Could not open mesh photo", it) }
        val payload = payloadResult.getOrNull() ?: return
        val binding = runCatching {
            meshController.buildFileBinding(record, active.session.profile.deviceId, payload.id)
        }
        binding.onFailure {
            payload.close()
            failActiveMeshForward(active, "Could not bind mesh photo", it)
            return
        }
        val photoBinding = binding.getOrThrow()
        val photoTransfer = OutgoingMeshPhotoTransfer(record.key, active.session.profile.deviceId, payload, active)
        val key = PayloadKey(active.session.endpointId, active.session.endpointEpoch, payload.id)
        var registered = false
        endpointLifecycles.runIfCurrent(active.session.endpointId, active.session.endpointEpoch) {
            synchronized(meshForwardLock) {
                if (activeMeshForwards[active.session.profile.deviceId] !== active ||
                    sessions[active.session.endpointId] !== active.session
                ) return@runIfCurrent
                outgoingMeshPhotos[key] = photoTransfer
                registered = true
            }
        }
        if (!registered) {
            payload.close()
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        diagnostics.transferStarted(DiagnosticTransfer(payload.id, active.session.profile.deviceId, record.key.envelopeId, "Mesh photo", DiagnosticTransferDirection.Outgoing, photoSpec.byteSize, 0L, startedAt, startedAt, false, null))
        // The relay envelope goes first, then the file binding, then the photo file itself.
        val relayPayload = Payload.fromBytes(relay.bytes).apply { setSensitive(true) }
        // Each step starts only after the previous send succeeded and the forward is still active.
        sendMeshPayload(active, relayPayload) {
            if (!isActiveMeshForward(active)) return@sendMeshPayload
            val retainedPayload = Payload.fromBytes(photoBinding.bytes).apply { setSensitive(true) }
            sendMeshPayload(active, retainedPayload) {
                if (!isActiveMeshForward(active)) return@sendMeshPayload
                sendMeshPayload(active, payload) {}
            }
        }
    }

    /**
     * BYTES payloads are closed when their send completes or fails; FILE payloads stay open for
     * their outgoing mesh photo, which is aborted if the gate rejects it.
     */
    private fun sendMeshPayload(active: ActiveMeshForward, payload: Payload, onSuccess: () -> Unit) {
        when (val result = issuePayloadForSession(active.session, payload, meshForwardLock) { isActiveMeshForward(active) }) {
            is PayloadIssueResult.Issued -> result.task
                .addOnSuccessListener {
                    if (payload.type != Payload.Type.FILE) payload.close()
                    if (isActiveMeshForward(active)) onSuccess()
                }
                .addOnFailureListener {
                    if (payload.type != Payload.Type.FILE) payload.close()
                    failActiveMeshForward(active, "Mesh payload send failed for ${active.record.key.envelopeId}", it)
                }
            is PayloadIssueResult.Failed -> {
                if (payload.type != Payload.Type.FILE) payload.close()
                failActiveMeshForward(active, "Mesh payload send threw for ${active.record.key.envelopeId}", result.error)
            }
            PayloadIssueResult.Rejected -> if (payload.type == Payload.Type.FILE) {
                abortOutgoingMeshPhoto(PayloadKey(active.session.endpointId, active.session.endpointEpoch, payload.id))
            } else payload.close()
        }
    }

    private fun scheduleMeshTimeout(active: ActiveMeshForward, delayMillis: Long) {
        // Assigned after the slot is reserved; the field is volatile so the ack and failure paths
        // see it.
        active.timeout = scope.launch { awaitMeshHopTimeout(delayMillis, active) }
    }

    /**
     * After the delay the forward is removed only if it is still the active one for the peer, and
     * its photo payloads are aborted. The next forward to that peer waits for a later mesh pass.
     */
    private suspend fun awaitMeshHopTimeout(
        timeoutMs: Long,
        active: ActiveMeshForward
    ) {
        delay(timeoutMs)
        val remotePeerId = active.session.profile.deviceId
        val shouldFail = synchronized(meshForwardLock) {
            if (activeMeshForwards.remove(remotePeerId, active)) {
                abortOutgoingMeshPhotos(active)
                true
            } else {
                false
            }
        }
        if (shouldFail) {
            Log.w(MeshTag, "Hop acknowledgement timed out for ${active.record.key.envelopeId.take(8)} from ${remotePeerId.take(8)}")
            diagnostics.record(
                category = DiagnosticCategory.Mesh,
                code = "mesh_hop_ack_timeout",
                message = "Relay custody acknowledgement timed out",
                severity = DiagnosticSeverity.Warning,
                peerId = remotePeerId,
                packetId = active.record.key.envelopeId
            )
        }
    }

    private fun isActiveMeshForward(active: ActiveMeshForward): Boolean = synchronized(meshForwardLock) {
        activeMeshForwards[active.session.profile.deviceId] === active &&
            sessions[active.session.endpointId] === active.session
    }

    /**
     * Removes the forward once and cancels its timeout. An error, unlike a plain message, also
     * fails the session if it is still the forward's session.
     */
    private fun failActiveMeshForward(active: ActiveMeshForward, message: String, error: Throwable? = null) {
        val deviceId = active.session.profile.deviceId
        val removed = synchronized(meshForwardLock) {
            if (!activeMeshForwards.remove(deviceId, active)) return
            abortOutgoingMeshPhotos(active)
            true
        }
        if (removed) active.timeout?.cancel()
        if (error == null) Log.w(MeshTag, message) else Log.w(MeshTag, message, error)
        if (sessions[active.session.endpointId] === active.session && error != null) {
            handleSessionIoFailure(active.session.endpointId, message, error, active.session)
        }
    }

    private fun abortOutgoingMeshPhotos(active: ActiveMeshForward) {
        // The lock matches the one used when registering outgoing mesh photos.
        synchronized(meshForwardLock) {
            // Only the photo transfers owned by this exact forward are aborted.
            ExactOwnerCleanupPolicy.keysOwnedBy(outgoingMeshPhotos, active) { it.active }
                .forEach(::abortOutgoingMeshPhoto)
        }
    }

    /**
     * Only the caller whose conditional remove succeeds reports, cancels and closes the payload.
     */
    private fun abortOutgoingMeshPhoto(key: PayloadKey) {
        val transfer = outgoingMeshPhotos[key] ?: return
        synchronized(transfer) {
            if (!outgoingMeshPhotos.remove(key, transfer)) return
            diagnostics.transferFinished(key.payloadId, "Mesh photo transfer canceled")
            runCatching { client.cancelPayload(key.payloadId) }
            transfer.payload.close()
        }
    }

    /** Claims a one-shot flush of the peer's pending outbox on its current session. */
    private fun flushPeer(peerId: String) {
        // A blocked peer or an existing claim ends here; every later exit releases the claim.
        if (repository.isPeerBlocked(peerId) || !flushingPeers.add(peerId)) return
        scope.launch {
            val endpointId = sessions.values
                .firstOrNull { it.profile?.deviceId == peerId }
                ?.endpointId
                ?: run {
                    flushingPeers.remove(peerId)
                    return@launch
                }
            val pendingItems = repository.pendingOutbox(peerId)
            if (pendingItems.isEmpty()) {
                flushingPeers.remove(peerId)
                return@launch
            }
            sendOutboxItem(endpointId, peerId, pendingItems, 0)
        }
    }

    /**
     * Sends the next eligible outbox item of a flush on the given endpoint.
     * OutboxSendSelectionPolicy.drain walks from index using the first lambda for eligibility (the
     * retry cooldown, 180 s for photos and 30 s otherwise) and the second to dispatch; each
     * dispatch returns Pause, and completion continues the walk on a new coroutine. An exhausted
     * walk finishes the flush.
     */
    private fun sendOutboxItem(
        endpointId: String,
        peerId: String,
        items: List<OutboxItem>,
        index: Int,
    ) {
        val session = sessions[endpointId]
        if (!started || session?.profile?.deviceId != peerId) {
            flushingPeers.remove(peerId)
            return
        }
        // A peer blocked during the flush is disconnected.
        if (repository.isPeerBlocked(peerId)) {
            flushingPeers.remove(peerId)
            cleanupEndpoint(
                endpointId = endpointId,
                expectedGeneration = session.endpointEpoch,
                retire = true,
                disconnect = true,
                expectDisconnect = true,
            )
            return
        }
        val drainResult = OutboxSendSelectionPolicy.drain(items, index, { item ->
            val cooldown = if (item.type == PacketType.Photo) {
                PhotoOutboxAckRetryMillis
            } else {
                OutboxAckRetryMillis
            }
            outboxRetryGate.canSend(item.id, endpointId, cooldown)
        }) { nextIndex, item ->
            if (!started || sessions[endpointId] !== session) {
                flushingPeers.remove(peerId)
                return@drain OutboxSendSelectionPolicy.DispatchDecision.Pause
            }
            if (item.type == PacketType.Photo) {
                sendPhotoOutboxItem(endpointId, peerId, items, nextIndex, item, session)
            } else {
                val payload = Payload.fromBytes(item.packet)
                payload.setSensitive(true)
                // The item is marked sent only after Nearby reports success; a failure releases
                // the claim and fails the session.
                val result = sendPayloadWithDeadline(
                    messageId = item.id,
                    session = session,
                    payload = payload,
                    onSuccess = {
                        outboxRetryGate.sent(item.id, endpointId)
                        repository.markOutboxAttempt(item.id)
                        diagnostics.packetSent(
                            peerId,
                            item.type,
                            item.packet.size,
                            packetId = item.id,
                        )
                        continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                    },
                    onFailure = { error ->
                        flushingPeers.remove(peerId)
                        handleSessionIoFailure(endpointId, "Payload attempt failed for ${item.id}", error, session)
                    },
                )
                // A rejected send means the session changed; the claim is released so a later
                // flush can start.
                if (result == DeadlineDispatchResult.Rejected) {
                    flushingPeers.remove(peerId)
                }
                OutboxSendSelectionPolicy.DispatchDecision.Pause
            }
        }
        if (drainResult == OutboxSendSelectionPolicy.DrainResult.Exhausted) {
            finishPeerFlush(peerId, items)
        }
    }

    /** Continues the flush with the next item on a new coroutine, outside the caller's stack. */
    private fun continueOutboxFlush(
        endpointId: String,
        peerId: String,
        items: List<OutboxItem>,
        index: Int,
    ) {
        scope.launch { sendOutboxItem(endpointId, peerId, items, index) }
    }

    /**
     * Once this one-shot flush is exhausted, claims a new flush if items were queued after
     * `pendingOutbox` was read.
     */
    private fun finishPeerFlush(peerId: String, processedItems: List<OutboxItem>) {
        flushingPeers.remove(peerId)
        val processedIds = processedItems.mapTo(mutableSetOf()) { item -> item.id }
        scope.launch {
            if (!started) return@launch
            if (sessions.values.none { session -> session.profile?.deviceId == peerId }) {
                return@launch
            }
            val pendingItems = repository.pendingOutbox(peerId)
            // Items queued after the flush read the outbox have ids not in the processed set and
            // start another flush.
            if (pendingItems.any { item -> item.id !in processedIds }) {
                flushPeer(peerId)
            }
        }
    }

    /**
     * Sends the photo message packet, then the PhotoTransfer control envelope that binds the
     * WebP FILE payload by its payload id.
     */
    private fun sendPhotoOutboxItem(
        endpointId: String,
        peerId: String,
        items: List<OutboxItem>,
        nextIndex: Int,
        item: OutboxItem,
        session: AuthenticatedSession,
    ): OutboxSendSelectionPolicy.DispatchDecision {
        val current = sessions[endpointId]
        // A peer without a session or without photo-v1 cannot take the photo; the item is marked
        // failed and the walk continues.
        val capabilities = current?.profile?.capabilities ?: run {
            repository.markOutboxFailed(item.id)
            Log.w(Tag, "Peer does not advertise photo-v1")
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        if ("photo-v1" !in capabilities) {
            repository.markOutboxFailed(item.id)
            Log.w(Tag, "Peer does not advertise photo-v1")
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        // A message already sending is skipped.
        if (!activePhotoMessages.add(item.id)) {
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        val attachment = repository.photoAttachment(item.id)
        val localPath = attachment?.localPath
        val file = localPath?.let(::File)
        // The attachment file must exist and match the recorded size, otherwise the item fails.
        if (attachment == null || file == null || !file.isFile || file.length() != attachment.byteSize) {
            activePhotoMessages.remove(item.id)
            repository.markOutboxFailed(item.id)
            Log.w(Tag, "Photo file is missing for ${item.id}")
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        /* Opening the file payload and binding it into the envelope are guarded; a failure ends this flush. */
        val payload = runCatching {
            Payload.fromFile(file).apply {
                setSensitive(true)
                setFileName("photo.webp")
            }
        }.getOrElse { error ->
            activePhotoMessages.remove(item.id)
            repository.clearTransferProgress(item.id)
            Log.w(Tag, "Could not open photo ${item.id}", error)
            flushingPeers.remove(peerId)
            return OutboxSendSelectionPolicy.DispatchDecision.Pause
        }
        // The PhotoTransfer envelope carries the payload id as a string plus the size and hash the
        // receiver compares against the metadata.
        val envelope = runCatching {
            protocolCodec.create(
                type = PacketType.PhotoTransfer,
                recipientId = peerId,
                body = JSONObject()
                    .put("messageId", item.id)
                    .put("payloadId", payload.id.toString())
                    .put("byteSize", attachment.byteSize)
                    .put("sha256", attachment.sha256),
                recipientEncryptionPublicKey = session.profile.encryptionPublicKey.takeIf { it.isNotBlank() },
            )
        }.getOrElse { error ->
            payload.close()
            activePhotoMessages.remove(item.id)
            Log.w(Tag, "Could not bind photo ${item.id}", error)
            flushingPeers.remove(peerId)
            return OutboxSendSelectionPolicy.DispatchDecision.Pause
        }
        val key = PayloadKey(endpointId, session.endpointEpoch, payload.id)
        val transfer = OutgoingPhotoTransfer(item.id, peerId, payload)
        outgoingPhotos[key] = transfer
        val started = SystemClock.elapsedRealtime()
        diagnostics.transferStarted(
            DiagnosticTransfer(payload.id, peerId, item.id, "Photo", DiagnosticTransferDirection.Outgoing, attachment.byteSize, startedAtElapsed = started, lastActivityElapsed = started)
        )
        repository.updateTransferProgress(item.id, 0)
        // Every step of the chain is issued only while this transfer is still registered and the
        // message still active.
        val photoSessionStillCurrent = {
            outgoingPhotos[key] === transfer && item.id in activePhotoMessages
        }
        fun abort(error: Throwable) {
            abortOutgoingPhoto(key)
            flushingPeers.remove(peerId)
            handleSessionIoFailure(endpointId, "Photo payload attempt failed for ${item.id}", error, session)
        }

        val envelopePayload = Payload.fromBytes(item.packet).apply { setSensitive(true) }
        val sentEnvelopePayload = sendPayloadWithDeadline(
            messageId = item.id,
            session = session,
            payload = envelopePayload,
            dispatchMonitor = transfer,
            dispatchEligibility = photoSessionStillCurrent,
            onSuccess = {
                diagnostics.packetSent(
                    peerId,
                    PacketType.Photo,
                    item.packet.size,
                    packetId = item.id,
                )
                if (item.id !in activePhotoMessages) {
                    continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                    return@sendPayloadWithDeadline
                }
                val metadataPayload = Payload.fromBytes(envelope.bytes).apply { setSensitive(true) }
                val result = sendPayloadWithDeadline(
                    messageId = item.id,
                    session = session,
                    payload = metadataPayload,
                    dispatchMonitor = transfer,
                    dispatchEligibility = photoSessionStillCurrent,
                    onSuccess = {
                        diagnostics.packetSent(
                            peerId,
                            PacketType.PhotoTransfer,
                            envelope.bytes.size,
                            packetId = item.id,
                        )
                        val fileResult = sendPayloadWithDeadline(
                            messageId = item.id,
                            session = session,
                            payload = payload,
                            dispatchMonitor = transfer,
                            dispatchEligibility = photoSessionStillCurrent,
                            onSuccess = {
                                continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                            },
                            onFailure = { error ->
                                abort(error)
                            },
                        )
                        if (fileResult == DeadlineDispatchResult.Rejected) {
                            // A rejected step aborts the photo and moves on to the next item.
                            abortOutgoingPhoto(key)
                            continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                        }
                    },
                    onFailure = { error ->
                        abort(error)
                    },
                )
                if (result == DeadlineDispatchResult.Rejected) {
                    abortOutgoingPhoto(key)
                    continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                }
            },
            onFailure = { error ->
                abort(error)
            },
        )
        if (sentEnvelopePayload == DeadlineDispatchResult.Rejected) {
            abortOutgoingPhoto(key)
            continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
        }
        // The walk always pauses here; the chain continues it when the photo finishes.
        return OutboxSendSelectionPolicy.DispatchDecision.Pause
    }

    /**
     * Issues a payload with a PayloadSendTaskTimeoutMillis (20 s) deadline per message id. If the
     * deadline fires while still registered and the session unchanged, photo sends for the message
     * are aborted, the flush claim released and the session failed. The success and failure
     * callbacks run only while the session is still the current one.
     */
    private fun sendPayloadWithDeadline(
        messageId: String,
        session: AuthenticatedSession,
        payload: Payload,
        dispatchMonitor: Any? = null,
        dispatchEligibility: () -> Boolean = { true },
        onSuccess: () -> Unit,
        onFailure: (Throwable) -> Unit,
    ): DeadlineDispatchResult {
        lateinit var deadline: Job
        deadline = scope.launch {
            delay(PayloadSendTaskTimeoutMillis)
            // A deadline already cleared by a completion or replaced by a newer send does nothing.
            if (!payloadSendDeadlineJobs.remove(messageId, deadline)) return@launch
            if (sessions[session.endpointId] !== session) return@launch
            outgoingPhotos.entries
                .filter { it.value.messageId == messageId }
                .map { it.key }
                .forEach(::abortOutgoingPhoto)
            flushingPeers.remove(session.profile.deviceId)
            handleSessionIoFailure(
                session.endpointId,
                "Payload send timed out for $messageId",
                expectedSession = session,
            )
        }
        // A previous deadline for the same message id is cancelled.
        payloadSendDeadlineJobs.put(messageId, deadline)?.cancel()
        return when (val issue = issuePayloadForSession(session, payload, dispatchMonitor, dispatchEligibility)) {
            is PayloadIssueResult.Issued -> {
                issue.task
                    .addOnSuccessListener {
                        clearPayloadSendDeadline(messageId, deadline)
                        // FILE payloads stay open; the photo transfer that owns them closes them.
                        if (payload.type != Payload.Type.FILE) payload.close()
                        if (sessions[session.endpointId] === session) onSuccess()
                    }
                    .addOnFailureListener { error ->
                        clearPayloadSendDeadline(messageId, deadline)
                        if (payload.type != Payload.Type.FILE) payload.close()
                        if (sessions[session.endpointId] === session) onFailure(error)
                    }
                DeadlineDispatchResult.Issued
            }
            is PayloadIssueResult.Failed -> {
                clearPayloadSendDeadline(messageId, deadline)
                if (payload.type != Payload.Type.FILE) payload.close()
                if (sessions[session.endpointId] === session) onFailure(issue.error)
                DeadlineDispatchResult.Failed
            }
            PayloadIssueResult.Rejected -> {
                clearPayloadSendDeadline(messageId, deadline)
                if (payload.type != Payload.Type.FILE) payload.close()
                DeadlineDispatchResult.Rejected
            }
        }
    }

    private fun clearPayloadSendDeadline(messageId: String, deadline: Job) {
        if (payloadSendDeadlineJobs.remove(messageId, deadline)) deadline.cancel()
    }

    /**
     * Removes the transfer once under its own lock, closes its payload and clears the message's
     * active mark and progress.
     */
    private fun abortOutgoingPhoto(key: PayloadKey) {
        val transfer = outgoingPhotos[key] ?: return
        synchronized(transfer) {
            if (outgoingPhotos.remove(key, transfer)) {
                diagnostics.transferFinished(key.payloadId, "Photo transfer canceled")
                transfer.payload.close()
                activePhotoMessages.remove(transfer.messageId)
                repository.clearTransferProgress(transfer.messageId)
            }
        }
    }

    private fun issuePayloadForSession(
        session: AuthenticatedSession,
        payload: Payload,
        dispatchMonitor: Any? = null,
        extraEligibility: () -> Boolean = { true },
    ): PayloadIssueResult = issuePayloadAtEpoch(
        endpointId = session.endpointId,
        endpointEpoch = session.endpointEpoch,
        payload = payload,
        expectedSession = session,
        dispatchMonitor = dispatchMonitor,
        extraEligibility = extraEligibility,
    )

    /**
     * Single gate for every outgoing payload: under transportOperations and the current epoch, and
     * inside DispatchMonitorGate with the given monitor, it requires a running transport, a
     * connected endpoint, the exact expected session if given, and the extra condition. Only then
     * is sendPayload called; anything else returns Rejected.
     */
    private fun issuePayloadAtEpoch(
        endpointId: String,
        endpointEpoch: Long,
        payload: Payload,
        expectedSession: AuthenticatedSession? = null,
        dispatchMonitor: Any? = null,
        extraEligibility: () -> Boolean = { true },
    ): PayloadIssueResult = synchronized(transportOperations) {
        if (!started) return@synchronized PayloadIssueResult.Rejected
        var issue: PayloadIssueResult = PayloadIssueResult.Rejected
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            DispatchMonitorGate.run(dispatchMonitor) {
                if (
                    started &&
                    endpointId in connectedEndpoints &&
                    (expectedSession == null || sessions[endpointId] === expectedSession) &&
                    extraEligibility()
                ) {
                    issue = runCatching { client.sendPayload(endpointId, payload) }.fold(
                        onSuccess = { task -> PayloadIssueResult.Issued(task) },
                        onFailure = { error -> PayloadIssueResult.Failed(error) },
                    )
                }
            }
        }
        issue
    }

    /**
     * Sends bytes once without a deadline and returns true when Nearby accepted the send, not when
     * it was delivered. Failures fail the given session, or, for a token-bound send whose token is
     * unchanged, fail the authentication; otherwise they are ignored.
     */
    private fun sendImmediate(
        endpointId: String,
        endpointEpoch: Long,
        bytes: ByteArray,
        expectedSession: AuthenticatedSession? = null,
        expectedAuthToken: ByteArray? = null,
    ): Boolean {
        // The bytes are decoded once here only to label the sent-packet diagnostic.
        val decodedOnce = runCatching { protocolCodec.decode(bytes) }.getOrNull()
        val deviceId = expectedSession?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
        val payload = Payload.fromBytes(bytes).also { it.setSensitive(true) }

        fun handleFailure(error: Throwable) {
            if (expectedSession != null) {
                handleSessionIoFailure(
                    endpointId,
                    "Immediate payload failed for $endpointId",
                    error,
                    expectedSession,
                )
            } else if (expectedAuthToken != null) {
                val token = authTokens[endpointId]
                if (token != null && token.contentEquals(expectedAuthToken)) {
                    handleConnectionFailure(
                        endpointId,
                        (error as? ApiException)?.statusCode ?: ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR,
                        "Immediate Nearby payload failed",
                        error,
                        endpointEpoch,
                        ConnectionFailurePhase.Authenticating,
                    )
                }
            }
        }

        return when (val issue = issuePayloadAtEpoch(
            endpointId = endpointId,
            endpointEpoch = endpointEpoch,
            payload = payload,
            expectedSession = expectedSession,
            extraEligibility = {
                expectedAuthToken == null || authTokens[endpointId]?.contentEquals(expectedAuthToken) == true
            },
        )) {
            is PayloadIssueResult.Issued -> {
                issue.task
                    .addOnSuccessListener {
                        // Sent packets are logged only when both the envelope and the peer id are known.
                        if (decodedOnce != null && deviceId != null) diagnostics.packetSent(
                            deviceId,
                            decodedOnce.type,
                            bytes.size,
                            decodedOnce.id
                        )
                    }
                    .addOnFailureListener { error -> handleFailure(error) }
                true
            }
            is PayloadIssueResult.Failed -> {
                handleFailure(issue.error)
                false
            }
            PayloadIssueResult.Rejected -> false
        }
    }

    override fun performDiagnosticAction(
        action: DiagnosticTransportAction,
        peerId: String?,
    ): DiagnosticActionResult {
        // Every action is refused while stopped.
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
                // A manual restart is always a hard reset, even with sessions, and skips the
                // cooldown.
                scheduleSurfaceRefresh(
                    reason = "manual technical-view refresh",
                    hardReset = true,
                )
                DiagnosticActionResult(true, "Full Nearby topology restart requested")
            }
            DiagnosticTransportAction.DisconnectPeer -> {
                val target = peerId ?: return DiagnosticActionResult(false, "No peer selected")
                val session = sessions.values.firstOrNull { it.profile.deviceId == target }
                    ?: return DiagnosticActionResult(false, "Peer is not directly connected")
                // Only the first session found for the peer is closed.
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
                // The peers are captured now; the ping count in the reply reflects them.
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

    /**
     * Bumping the generation makes the pending start's callbacks stale, and clearing the flags
     * lets startAdvertising run again after the 350 ms pause.
     */
    private suspend fun restartAdvertisingForDiagnostics() {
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
        // Hints of endpoints without a connection or session are retired so discovery can find
        // them again.
        endpointHints.keys
            .filterNot { it in connectedEndpoints || sessions.containsKey(it) }
            .forEach(::retireEndpoint)
        delay(350L)
        if (started) startDiscovery()
    }

    /**
     * The ping id is also the envelope id. The timeout is created lazily and registered before it
     * starts, so its body can compare itself with the registered entry; a send that is not issued
     * removes the ping and cancels the timeout.
     */
    private fun sendDiagnosticPing(peerDeviceId: String): Boolean {
        val session = sessions.values.firstOrNull { it.profile.deviceId == peerDeviceId }
            ?: return false
        val pingId = UUID.randomUUID().toString()
        val packet = runCatching {
            protocolCodec.create(
                type = PacketType.DiagnosticPing,
                recipientId = peerDeviceId,
                body = JSONObject().put("pingId", pingId),
                id = pingId
            )
        }.getOrNull() ?: return false
        val startedAt = SystemClock.elapsedRealtime()
        lateinit var timeout: Job
        timeout = scope.launch(start = CoroutineStart.LAZY) {
            delay(DiagnosticPingTimeoutMillis)
            val pending = pendingDiagnosticPings[pingId]
            // Only the timeout still registered for this id reports, and only once.
            if (pending?.timeout == timeout && pendingDiagnosticPings.remove(pingId, pending)) {
                diagnostics.record(DiagnosticCategory.Connection, "ping_timeout", "Diagnostic ping timed out", DiagnosticSeverity.Warning, peerDeviceId, pingId)
            }
        }
        val pending = PendingDiagnosticPing(peerDeviceId, startedAt, timeout)
        pendingDiagnosticPings.put(pingId, pending)?.timeout?.cancel()
        timeout.start()
        val accepted = sendImmediate(session.endpointId, session.endpointEpoch, packet.bytes, session)
        if (!accepted && pendingDiagnosticPings.remove(pingId, pending)) {
            timeout.cancel()
        }
        return accepted
    }

    /**
     * Used by the UWB and relay coordinators; refuses unless running, the peer is not blocked and
     * is connected, the packet is from this device to that peer, and it is not a HELLO.
     */
    internal fun sendEphemeral(
        peerDeviceId: String,
        packet: EncodedEnvelope
    ): Boolean {
        val session = sessions.values.firstOrNull { it.profile.deviceId == peerDeviceId }
            ?: return false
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

    /**
     * Sends a call signal only to a connected, friend-authorized peer known to the repository that
     * advertises call-v1 and has an encryption key, and only for signals from this device. The
     * envelope reuses the signal id and issue time and is encrypted to the peer.
     */
    override suspend fun send(signal: CallSignal): Boolean {
        val session = sessions.values.firstOrNull {
            it.profile.deviceId == signal.recipientId
        } ?: return false
        val peer = repository.snapshot.value.peers.firstOrNull {
            it.deviceId == signal.recipientId
        } ?: return false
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
                body = CallSignalCodec.encode(signal),
                id = signal.signalId,
                createdAt = signal.issuedAt,
                recipientEncryptionPublicKey = session.profile.encryptionPublicKey
            )
        }.getOrNull() ?: return false
        return sendImmediate(
            endpointId = session.endpointId,
            endpointEpoch = session.endpointEpoch,
            bytes = envelope.bytes,
            expectedSession = session
        )
    }

    /**
     * True only while running, with a friend-authorized peer and a session whose endpoint is
     * connected.
     */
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
        // The stream is registered before it is issued, so the eligibility check and transfer
        // updates can find it.
        val payload = Payload.fromStream(stream).apply { setSensitive(true) }
        val key = PayloadKey(session.endpointId, session.endpointEpoch, payload.id)
        val outgoing = OutgoingCallStream(callId, peerId, payload)
        outgoingCallStreams.put(key, outgoing)
        val handle = NearbyCallStreamHandle(key, outgoing)
        // A later send failure ends the stream with a failure notice; normal completion arrives
        // through the transfer update path.
        when (val result = issuePayloadForSession(
            session = session,
            payload = payload
        ) { outgoingCallStreams[key] === outgoing }) {
            is PayloadIssueResult.Issued -> result.task
                .addOnFailureListener { finishOutgoingCallStream(key, outgoing, cancel = false, notifyFailure = true) }
            is PayloadIssueResult.Failed ->
                finishOutgoingCallStream(key, outgoing, cancel = false, notifyFailure = true)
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
        // The conditional remove and the closed flag together make this run once, so close(),
        // updates, cleanup and stop() can all call it safely.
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
        if (sessions[endpointId] !== session) return
        val deviceId = session.profile.deviceId
        flushingPeers.remove(deviceId)
        // Status comes from an ApiException, otherwise it counts as an endpoint I/O error.
        val statusCode = (error as? ApiException)?.statusCode ?: ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR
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

    /**
     * Cleans, retires and disconnects the endpoint; logging and the authentication failure are
     * recorded only if this call did the cleanup. The claimed device id is read first because
     * cleanup removes the session and hint.
     */
    private fun disconnectInvalid(
        endpointId: String,
        reason: String,
        expectedGeneration: Long? = null
    ) {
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
        Log.w(Tag, "Disconnecting $endpointId: $reason")
        diagnostics.authenticationFailed(claimedDeviceId, reason)
    }

    /**
     * Cleans an endpoint only while it is neither connected nor authenticated and isCurrent still
     * holds; it disconnects and expects a disconnect only if a request or token exists. A null
     * epoch limits it to inactive endpoints.
     */
    private fun cleanupNegotiatingEndpoint(
        endpointId: String,
        expectedGeneration: Long?,
        isCurrent: () -> Boolean = { true }
    ) {
        val cleanup = {
            if (isCurrent() && endpointId !in connectedEndpoints && !sessions.containsKey(endpointId)) {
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
        if (expectedGeneration != null) endpointLifecycles.runIfCurrent(endpointId, expectedGeneration, cleanup)
        else endpointLifecycles.runIfInactive(endpointId, cleanup)
    }

    /**
     * Central teardown for one endpoint epoch; the result tells callers whether this call did it.
     * The session is removed first, then jobs, sets, retry state, payloads, staged photo state,
     * pings and the mesh forward of that exact session. The peer is reported lost only if no other
     * session for the device remains. The expected disconnect is recorded before disconnecting so
     * onDisconnected treats it as local.
     */
    fun cleanupEndpoint(
        endpointId: String,
        expectedGeneration: Long? = null,
        retire: Boolean = false,
        disconnect: Boolean = false,
        expectDisconnect: Boolean = false,
    ): Boolean {
        return endpointLifecycles.invalidateWithEpoch(endpointId, expectedGeneration) { invalidatedGeneration ->
            val session = sessions.remove(endpointId)
            val sessionPeerId = session?.profile?.deviceId
            val peerId = sessionPeerId
                ?: endpointHints[endpointId]?.deviceId
            authenticationJobs.remove(endpointId)?.cancel()
            requestDeadlineJobs.remove(endpointId)?.cancel()
            requestedEndpoints.remove(endpointId)
            connectedEndpoints.remove(endpointId)
            authTokens.remove(endpointId)
            incomingConnections.remove(endpointId)
            endpointBandwidth.remove(endpointId)
            // Retry cooldowns recorded for this endpoint are released.
            outboxRetryGate.endpointClosed(endpointId)
            incomingFiles.keys
                .filter { it.endpointId == endpointId }
                .forEach { cleanupIncomingPayload(it, cancel = true) }
            incomingCallStreams.entries
                .filter { it.key.endpointId == endpointId }
                .forEach { (key, payload) ->
                    if (incomingCallStreams.remove(key, payload)) {
                        runCatching { client.cancelPayload(payload.id) }
                        payload.close()
                    }
                }
            outgoingCallStreams.entries
                .filter { it.key.endpointId == endpointId }
                .forEach { (key, outgoing) -> finishOutgoingCallStream(key, outgoing, cancel = true, notifyFailure = false) }
            incomingPhotoBindings.keys
                .filter { it.endpointId == endpointId }
                .forEach { cleanupIncomingPayload(it, cancel = true) }
            incomingMeshBindings.keys
                .filter { it.endpointId == endpointId }
                .forEach { cleanupIncomingPayload(it, cancel = true) }
            incomingPhotoMetadata.keys.removeAll { it.endpointId == endpointId }
            ignoredPhotos.keys.removeAll { it.endpointId == endpointId }
            discardedPayloads.removeAll { it.endpointId == endpointId }
            outgoingPhotos.keys
                .filter { it.endpointId == endpointId }
                .forEach { abortOutgoingPhoto(it) }
            outgoingMeshPhotos.keys
                .filter { it.endpointId == endpointId }
                .forEach { abortOutgoingMeshPhoto(it) }
            // Pings to this peer can no longer be answered over this link and are cancelled.
            if (peerId != null) {
                pendingDiagnosticPings.entries
                    .filter { it.value.peerId == peerId }
                    .forEach { (id, pending) ->
                        if (pendingDiagnosticPings.remove(id, pending)) {
                            pending.timeout.cancel()
                        }
                    }
            }
            if (sessionPeerId != null) {
                synchronized(meshForwardLock) {
                    val forward = activeMeshForwards[sessionPeerId]
                    if (forward != null && forward.session === session &&
                        activeMeshForwards.remove(sessionPeerId, forward)
                    ) {
                        forward.timeout?.cancel()
                    }
                }
            }
            if (sessionPeerId != null && sessions.values.none { it.profile.deviceId == sessionPeerId }) {
                repository.lostPeer(sessionPeerId)
                uwbCoordinator.onPeerDisconnected(sessionPeerId)
                relayCoordinator.onDisconnected(sessionPeerId)
                flushingPeers.remove(sessionPeerId)
                callRuntime.onDirectPeerDisconnected(sessionPeerId)
            }
            if (retire) retireEndpointState(endpointId)
            if (expectDisconnect && invalidatedGeneration != null) {
                expectedDisconnects += EndpointEpochKey(endpointId, invalidatedGeneration)
            }
            if (disconnect) runCatching { client.disconnectFromEndpoint(endpointId) }
        }
    }

    /**
     * Hints are retired only for endpoints without an active epoch.
     */
    private fun retireEndpoint(endpointId: String) {
        endpointLifecycles.runIfInactive(endpointId) { retireEndpointState(endpointId) }
    }

    private fun retireEndpointState(endpointId: String) {
        requestDeadlineJobs.remove(endpointId)?.cancel()
        requestedEndpoints.remove(endpointId)
        endpointHints.remove(endpointId)
        endpointHintSeenAt.remove(endpointId)
    }

    // Layout: 'O' 'G' magic, version 1, device id bytes, name length byte, UTF-8 display name.
    private fun encodeEndpointInfo(profile: LocalProfile): ByteArray {
        // The id bytes come from the base64url device id; the name is cut to
        // MaxAdvertisedNameBytes (80) UTF-8 bytes. For example, the name Ana gives 3 name bytes
        // and 39 bytes in total.
        val id = IdentityManager.decodeBase64Url(profile.deviceId)
        val name = profile.displayName
            .truncateUtf8(MaxAdvertisedNameBytes)
            .toByteArray(StandardCharsets.UTF_8)
        return ByteBuffer.allocate(2 + 1 + 32 + 1 + name.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put('O'.code.toByte())
            .put('G'.code.toByte())
            .put(EndpointVersion)
            .put(id)
            .put(name.size.toByte())
            .put(name)
            .array()
    }

    /**
     * Returns null for anything malformed: a size outside 36..116 bytes, a wrong magic or version,
     * a length byte that is zero or differs from the bytes left, or a name that fails display-name
     * validation.
     */
    private fun decodeEndpointInfo(bytes: ByteArray?): AdvertisedPeer? =
        runCatching {
            require(bytes != null && bytes.size in EndpointHeaderBytes..MaxEndpointInfoBytes)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            require(
                buffer.get() == 'O'.code.toByte() &&
                    buffer.get() == 'G'.code.toByte() &&
                    buffer.get() == EndpointVersion
            )
            val id = ByteArray(32).also(buffer::get)
            // The length byte is read unsigned, so it ranges 0..255.
            val nameLength = buffer.get().toInt() and 0xFF
            require(nameLength == buffer.remaining() && nameLength > 0)
            val nameBytes = ByteArray(nameLength).also(buffer::get)
            val name = String(nameBytes, StandardCharsets.UTF_8)
                .let(IdentityManager::normalizeAndValidateDisplayName)
            AdvertisedPeer(IdentityManager.encodeBase64Url(id), name)
        }.getOrNull()

    /**
     * Truncates by whole code points so a surrogate pair is never split: with an 80-byte limit, 30
     * three-byte characters become 26 (78 bytes). A blank result becomes Android.
     */
    private fun String.truncateUtf8(maxBytes: Int): String {
        val output = StringBuilder()
        var index = 0
        while (index < length) {
            val codePoint = codePointAt(index)
            val candidate = output.toString() +
                String(Character.toChars(codePoint))
            if (candidate.toByteArray(StandardCharsets.UTF_8).size > maxBytes) break
            output.appendCodePoint(codePoint)
            index += Character.charCount(codePoint)
        }
        return output.toString().ifBlank { "Android" }
    }

    private fun pendingRecoveryDelay(attempts: Int): Long = when (attempts) {
        0, 1 -> 30.seconds.inWholeMilliseconds
        2 -> 5.minutes.inWholeMilliseconds
        3 -> 15.minutes.inWholeMilliseconds
        else -> 30.minutes.inWholeMilliseconds
    }

    /**
     * Closing the handle cancels the stream payload without a failure notice.
     */
    private inner class NearbyCallStreamHandle(
        private val key: PayloadKey,
        private val outgoing: OutgoingCallStream
    ) : CallStreamHandle {
        override val payloadId: Long = key.payloadId
        override fun close() = finishOutgoingCallStream(key = key, outgoing = outgoing, cancel = true, notifyFailure = false)
    }

    internal data class AdvertisedPeer(
        val deviceId: String,
        val displayName: String
    )

    /**
     * linkGeneration comes from repository.authenticatePeer and tags link quality updates; code
     * compares sessions by identity, so an equal but newer object still counts as a different
     * session.
     */
    internal data class AuthenticatedSession(
        val endpointId: String,
        val endpointEpoch: Long,
        val linkGeneration: Long,
        val profile: LocalProfile,
        val incoming: Boolean
    )

    /**
     * timeout is set after the forward is reserved; it is volatile because the ack, timeout and
     * failure paths read it from other threads.
     */
    internal data class ActiveMeshForward(
        val record: MeshPacketRecord,
        val session: AuthenticatedSession,
        @Volatile var timeout: Job? = null
    )

    private data class EndpointEpochKey(val endpointId: String, val endpointEpoch: Long)

    /**
     * createdAt in these staged records is the start of their 15-minute idle timeout.
     */
    private data class IncomingMeshBinding(
        val binding: MeshFileTransferBinding,
        val packetKey: MeshPacketKey,
        val linkPeerId: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    private data class IncomingPhotoMetadata(
        val envelope: WireEnvelope,
        val spec: PhotoSpec,
        val createdAt: Long = System.currentTimeMillis()
    )

    private data class IncomingPhotoBinding(
        val envelope: WireEnvelope,
        val binding: PhotoTransferBinding,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * Photo metadata and ignore marks are per link epoch and message id.
     */
    private data class PhotoKey(
        val endpointId: String,
        val endpointEpoch: Long,
        val messageId: String
    )

    /** Payload state is keyed by endpoint and epoch, so a reconnected endpoint never matches it. */
    private data class PayloadKey(val endpointId: String, val endpointEpoch: Long, val payloadId: Long)

    /**
     * lastActivityAt is refreshed by every transfer update; the object also serves as the lock for
     * removal and closing.
     */
    private class OutgoingPhotoTransfer(val messageId: String, val peerId: String, val payload: Payload) {
        @Volatile var lastActivityAt = System.currentTimeMillis()
    }

    private class OutgoingMeshPhotoTransfer(
        val key: MeshPacketKey,
        val peerId: String,
        val payload: Payload,
        val active: ActiveMeshForward
    ) {
        @Volatile var lastActivityAt = System.currentTimeMillis()
    }

    /**
     * closed makes finishing the stream a one-time action.
     */
    private class OutgoingCallStream(val callId: String, val peerId: String, val payload: Payload) {
        val closed = AtomicBoolean(false)
    }

    private class PendingDiagnosticPing(val peerId: String, val startedAtElapsed: Long, val timeout: Job)

    /**
     * Changed only inside recoverPendingOutbox, under pendingRecoveryMutex.
     */
    private class PendingPeerRecovery(val firstMissingAt: Long) {
        var lastRefreshAt = 0L
        var attempts = 0
    }

    /**
     * Issued holds the Nearby task, Failed the exception sendPayload threw, and Rejected means the
     * gate refused before any send.
     */
    private sealed class PayloadIssueResult {
        class Issued(val task: Task<Void>) : PayloadIssueResult()
        class Failed(val error: Throwable) : PayloadIssueResult()
        object Rejected : PayloadIssueResult()
    }

    /**
     * The lifecycle phase a failure was raised for; handleConnectionFailure acts only if the
     * endpoint is still in it.
     */
    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated
    }

    private enum class DeadlineDispatchResult { Issued, Rejected, Failed }

    private companion object {
        const val AuthenticationTimeoutMillis = 10000L
        const val ConnectionFallbackMillis = 20000L
        const val ConnectionResultTimeoutMillis = 15000L
        const val DiagnosticPingTimeoutMillis = 5000L
        /**
         * 2 magic bytes, 1 version byte, 32 id bytes and 1 length byte.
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
        /**
         * The 36-byte header plus an 80-byte name.
         */
        const val MaxEndpointInfoBytes = 116
        const val MaxIgnoredPhotoIds = 64
        const val MaxIncomingCallStreamsGlobal = 8
        const val MaxIncomingFilesGlobal = 4
        const val MaxIncomingFilesPerPeer = 2
        /**
         * 8 MiB.
         */
        const val MaxPhotoBytes = 8388608L
        const val MaxStagedPhotoBindings = 32
        const val MaxStagedPhotoMetadata = 32
        const val MeshHopAckTimeoutMillis = 30000L
        /**
         * 3 minutes for a relayed photo to be acknowledged.
         */
        const val MeshPhotoAckTimeoutMillis = 180000L
        const val MeshTag = "OffgridMesh"
        /**
         * 32 MiB kept free beyond the photo.
         */
        const val MinimumFreeSpaceReserve = 33554432L
        const val NearbyAlertCooldownMillis = 300000L
        const val OutboxAckRetryMillis = 30000L
        const val OutboxRetryMillis = 15000L
        const val PayloadSendTaskTimeoutMillis = 20000L
        const val PendingPeerRefreshDelayMillis = 30000L
        const val PhotoOutboxAckRetryMillis = 180000L
        /**
         * 15 minutes.
         */
        const val PhotoTransferTimeoutMillis = 900000L
        const val StartRetryMillis = 5000L
        const val SurfaceRefreshCooldownMillis = 30000L
        const val SurfaceRefreshSettleMillis = 350L
        const val Tag = "OffgridNearby"
    }}
