package com.raldera.nearby.backend

import android.os.SystemClock
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.connection.BandwidthInfo
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

class NearbyConnectionsTransport
internal constructor(
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val diagnostics: DiagnosticsManager,
    private val client: ConnectionsClient,
    private val meshLinkPolicy: MeshLinkPolicy
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {

    // Read from Nearby callback threads without a lock.
    @Volatile
    private var started = false
    @Volatile
    private var surfaceRefreshInProgress = false
    private val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val endpointLifecycles = EndpointLifecycleEpochs()
    private val transportOperations = TransportOperationGate()
    private val incomingConnections = ConcurrentHashMap<String, Boolean>()
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val requestedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val connectedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val expectedDisconnects: ConcurrentHashMap.KeySetView<EndpointEpochKey, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val requestDeadlineJobs = ConcurrentHashMap<String, Job>()
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    private val endpointBandwidth = ConcurrentHashMap<String, NearbyLinkQuality>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingFileReceivedAt = ConcurrentHashMap<PayloadKey, Long>()
    private val incomingUpdates = ConcurrentHashMap<PayloadKey, PayloadTransferUpdate>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val outgoingMeshPhotos = ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()
    private val incomingCallStreams = ConcurrentHashMap<PayloadKey, Payload>()
    private val outgoingCallStreams = ConcurrentHashMap<PayloadKey, OutgoingCallStream>()
    private val activePhotoMessages: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    private companion object {
        const val TAG = "OffgridNearby"
        // 8 MiB is 8,388,608 bytes.
        const val MAX_PHOTO_BYTES = 8L * 1024 * 1024
    }

    // Tells failure handling how far the connection got before it failed.
    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated
    }

    private fun handleCurrentPayloadTransferUpdate(
        endpointId: String,
        key: PayloadKey,
        update: PayloadTransferUpdate
    ) {
        // Call stream updates return early and never reach the photo or incoming-file handling
        // below. Only FAILURE reports a failure; CANCELED just finishes the stream.
        outgoingCallStreams[key]?.let { stream ->
            if (update.status != PayloadTransferUpdate.Status.IN_PROGRESS) {
                finishOutgoingCallStream(
                    key = key,
                    outgoing = stream,
                    cancel = false,
                    notifyFailure = update.status == PayloadTransferUpdate.Status.FAILURE
                )
            }
            return
        }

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
            val percent = transferPercent(update)
            if (update.status == PayloadTransferUpdate.Status.IN_PROGRESS) {
                // While in progress, the displayed value stops at 98, and 99 is set only on
                // SUCCESS. For example, 1000 of 1000 bytes still IN_PROGRESS shows 98.
                repository.updateTransferProgress(outgoing.messageId, percent.coerceAtMost(98))
            }
            when (update.status) {
                PayloadTransferUpdate.Status.SUCCESS -> {
                    // The conditional remove lets only one caller close the payload and update
                    // progress when updates race.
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
                    // Only FAILURE counts as a session I/O error. A cancel clears progress but
                    // leaves the session alone.
                    if (update.status == PayloadTransferUpdate.Status.FAILURE) {
                        handleSessionIoFailure(
                            endpointId,
                            "Photo transfer failed for ${outgoing.messageId}",
                            endpointEpoch = key.endpointEpoch
                        )
                    }
                }
            }
            return
        }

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

        // Updates for endpoints without a session, or for payloads that were never registered or
        // were already cleaned up, are ignored.
        if (!sessions.containsKey(endpointId) || !incomingFiles.containsKey(key)) return
        incomingFileReceivedAt[key] = System.currentTimeMillis()
        // The announced size comes from the photo binding, or from the mesh binding if there is no
        // photo binding. With neither, only the 8 MiB cap applies.
        val expectedSize = incomingPhotoBindings[key]?.binding?.byteSize
            ?: incomingMeshBindings[key]?.binding?.byteSize
        // Discard files above 8 MiB or whose size differs from the announced one.
        if (update.totalBytes > MAX_PHOTO_BYTES || update.bytesTransferred > MAX_PHOTO_BYTES ||
            (expectedSize != null && update.totalBytes > 0L && update.totalBytes != expectedSize)
        ) {
            // The key is remembered before the incoming payload is cancelled and cleaned up.
            rememberDiscardedPayload(key)
            cleanupIncomingPayload(key, cancel = true)
            return
        }
        incomingUpdates[key] = update
        when (update.status) {
            PayloadTransferUpdate.Status.SUCCESS -> {
                // Both finalizers are tried because the key may carry either a photo binding or a
                // mesh binding.
                tryFinalizePhoto(key)
                tryFinalizeMeshPhoto(key)
            }
            PayloadTransferUpdate.Status.FAILURE,
            PayloadTransferUpdate.Status.CANCELED -> cleanupIncomingPayload(key, cancel = false)
        }
    }

    private fun transferPercent(update: PayloadTransferUpdate): Int {
        // An unknown or zero total gives 0 instead of dividing by zero. Clamping keeps the result
        // between 0 and 100. For example, 300 of 1200 bytes gives 25, and 1500 of 1200 gives 100.
        if (update.totalBytes <= 0L) return 0
        return ((update.bytesTransferred.coerceIn(0L, update.totalBytes) * 100L) / update.totalBytes).toInt()
    }

    private fun connectionCallback() = object : ConnectionLifecycleCallback() {
        private val callbackEpochs = EndpointCallbackEpochs()

        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Initiation is serialized with other transport operations, so started and
            // surfaceRefreshInProgress cannot change partway through.
            synchronized(transportOperations) {
                if (!started || surfaceRefreshInProgress) {
                    // Rejecting can throw here. It is wrapped so a stopped transport never lets an
                    // exception out of the callback.
                    runCatching { client.rejectConnection(endpointId) }
                    return
                }
                val hint = decodeEndpointInfo(info.endpointInfo)
                val token = info.rawAuthenticationToken
                // Self-connections, an empty authentication token and peers the link policy
                // refuses are all rejected as malformed.
                if (hint == null ||
                    hint.deviceId == identityManager.profile.deviceId ||
                    token.isEmpty() ||
                    !meshLinkPolicy.allows(hint.deviceId)
                ) {
                    Log.w(TAG, "Rejecting malformed connection initiation from $endpointId")
                    diagnostics.authenticationFailed(
                        hint?.deviceId,
                        "Rejected malformed connection initiation"
                    )
                    client.rejectConnection(endpointId)
                    return
                }
                // Blocked peers are rejected without a diagnostics entry.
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
                // Bumping the epoch first tears down whatever the previous epoch left behind. The
                // physical link is closed only if that old epoch had reached a connection or a
                // session, so a half-finished initiation is dropped without a disconnect.
                val endpointEpoch = endpointLifecycles.replace(endpointId, { endpointEpoch ->
                    val peerKnown = connectedEndpoints.contains(endpointId) ||
                        sessions[endpointId]?.endpointEpoch == endpointEpoch
                    cleanupEndpoint(
                        endpointId = endpointId,
                        expectedEndpointEpoch = endpointEpoch,
                        closePhysicalEndpoint = peerKnown
                    )
                }) {
                    // State for the new epoch is reset here, and the bandwidth of a previous link
                    // is dropped. The token is stored as a copy.
                    endpointBandwidth.remove(endpointId)
                    endpointHints[endpointId] = hint
                    endpointHintSeenAt[endpointId] = SystemClock.elapsedRealtime()
                    authTokens[endpointId] = token.copyOf()
                    incomingConnections[endpointId] = info.isIncomingConnection
                }
                // The epoch is recorded for later callbacks, and the deadline is armed, before
                // accepting. That way a quick result or failure always finds them.
                callbackEpochs.initiated(endpointId, endpointEpoch)
                scheduleConnectionResultDeadline(endpointId, endpointEpoch)
                // A synchronous throw and an asynchronous task failure both reach
                // handleConnectionFailure under the epoch captured above.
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
            // A result with no matching initiation is dropped.
            val endpointEpoch = callbackEpochs.connectionResult(
                endpointId,
                statusCode == ConnectionsStatusCodes.STATUS_OK
            ) ?: return
            // Results for a superseded epoch are ignored.
            if (!endpointLifecycles.isCurrent(endpointId, endpointEpoch)) return
            val peerId = endpointHints[endpointId]?.deviceId
            if (statusCode == ConnectionsStatusCodes.STATUS_OK) {
                // runIfCurrent returns whether the block ran, so the hello is sent only when the
                // accepted state was recorded under the still-current epoch.
                if (endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                        // The connection-result deadline is cancelled here, and the authentication
                        // deadline replaces it.
                        requestDeadlineJobs.remove(endpointId)?.cancel()
                        requestedEndpoints.remove(endpointId)
                        peerId?.let {
                            diagnostics.connectionResult(
                                peerId = it,
                                succeeded = true,
                                message = "Nearby connection accepted"
                            )
                        }
                        connectedEndpoints += endpointId
                        scheduleAuthenticationDeadline(endpointId, endpointEpoch)
                    }
                ) {
                    sendHello(endpointId, endpointEpoch)
                }
            } else {
                handleConnectionFailure(
                    endpointId,
                    statusCode,
                    "Connection failed: ${ConnectionsStatusCodes.getStatusCodeString(statusCode)}",
                    endpointEpoch = endpointEpoch,
                    phase = ConnectionFailurePhase.Negotiating
                )
            }
        }

        override fun onDisconnected(endpointId: String) {
            val endpointEpoch = callbackEpochs.disconnected(endpointId) ?: return
            // An expected disconnect matches one endpoint and epoch pair, and removing it consumes
            // the mark, so only the first matching disconnect is treated as local.
            if (expectedDisconnects.remove(EndpointEpochKey(endpointId, endpointEpoch))) {
                diagnostics.disconnected(null, "Connection closed locally")
                return
            }
            val epochs = endpointLifecycles
            if (!epochs.isCurrent(endpointId, endpointEpoch)) return
            Log.i(TAG, "Endpoint disconnected: $endpointId")
            // The peer id is read before cleanup, because cleanup may remove the session and hint
            // it comes from.
            val peerId = sessions[endpointId]?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
            val removed = cleanupEndpoint(
                endpointId = endpointId,
                expectedEndpointEpoch = endpointEpoch,
                preserveRequested = true
            )
            // Diagnostics and a refresh follow only when cleanup actually removed something, so a
            // repeated disconnect is not reported twice.
            if (removed) {
                diagnostics.disconnected(peerId, "Endpoint became unreachable")
                if (started) scheduleSurfaceRefresh("endpoint disconnected")
            }
        }

        override fun onBandwidthChanged(endpointId: String, bandwidthInfo: BandwidthInfo) {
            // Bandwidth changes count only for endpoints the callback epochs record as connected.
            val endpointEpoch = callbackEpochs.connected(endpointId) ?: return
            val quality = when (bandwidthInfo.quality) {
                BandwidthInfo.Quality.LOW -> NearbyLinkQuality.Low
                BandwidthInfo.Quality.MEDIUM -> NearbyLinkQuality.Medium
                BandwidthInfo.Quality.HIGH -> NearbyLinkQuality.High
                else -> NearbyLinkQuality.Unknown
            }
            var changedPeerId: String? = null
            endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
                // A session from another epoch is ignored. Without a session, the quality is kept
                // locally but not pushed to the repository.
                val session = sessions[endpointId]
                    ?.takeIf { it.endpointEpoch == endpointEpoch }
                val peerId = session?.profile?.deviceId
                    ?: endpointHints[endpointId]?.deviceId
                    ?: return@runIfCurrent
                endpointBandwidth[endpointId] = quality
                if (session != null) {
                    repository.updateDirectLinkQuality(
                        peerId = peerId,
                        quality = quality,
                        generation = session.linkGeneration
                    )
                }
                changedPeerId = peerId
            }
            // The diagnostic is sent after the block, and only when the block ran and found a
            // peer.
            val peerId = changedPeerId
            if (peerId != null) {
                diagnostics.bandwidthChanged(
                    peerId = peerId,
                    quality = when (quality) {
                        NearbyLinkQuality.Low -> DiagnosticBandwidth.Low
                        NearbyLinkQuality.Medium -> DiagnosticBandwidth.Medium
                        NearbyLinkQuality.High -> DiagnosticBandwidth.High
                        NearbyLinkQuality.Unknown -> DiagnosticBandwidth.Unknown
                    }
                )
            }
        }
    }

}
