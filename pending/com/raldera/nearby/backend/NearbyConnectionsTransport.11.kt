package com.raldera.nearby.backend

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class NearbyConnectionsTransport(
    internal val repository: OffgridRepository,
    private val protocolCodec: ProtocolCodec,
    private val notifier: NearbyNotifier,
    private val meshController: MeshController,
    internal val diagnostics: DiagnosticsManager,
) : DiagnosticsTransportControl,
    DirectCallStreamTransport,
    CallSignalPath {

    /**
     * The application context is used because the client and scope live as long as this transport,
     * longer than any one screen.
     */
    private val appContext: Context = repository.context.applicationContext
    internal val client : ConnectionsClient = Nearby.getConnectionsClient(appContext)
    /**
     * SupervisorJob keeps one failed observer or loop from cancelling the other coroutines in this
     * scope.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    private var advertisingReady = false

    @Volatile
    private var discoveryReady = false

    @Volatile
    internal var started = false

    @Volatile
    private var surfaceRefreshInProgress = false

    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingFileReceivedAt = ConcurrentHashMap<PayloadKey, Long>()
    private val incomingUpdates = ConcurrentHashMap<PayloadKey, PayloadTransferUpdate>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val incomingFinalizing = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()

    /**
     * Drops every piece of state tracked for one incoming payload. With cancel set, the transfer
     * is also recorded as canceled and cancelled with the client.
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
        // Photo state is keyed by endpoint, endpoint epoch and message id, so it can only be found
        // through the photo binding removed above.
        photoBinding?.binding?.messageId?.let { messageId ->
            val photoKey = PhotoKey(key.endpointId, key.endpointEpoch, messageId)
            incomingPhotoMetadata.remove(photoKey)
            ignoredPhotos.remove(photoKey)
        }
        incomingUpdates.remove(key)
        incomingFileReceivedAt.remove(key)
        incomingFinalizing.remove(key)
        // With no stored file payload there is nothing to cancel, delete or close, so the
        // bookkeeping removals above are all that happen.
        val payload = incomingFiles.remove(key) ?: return
        if (cancel) {
            runCatching { client.cancelPayload(payload.id) }
        }
        // Deleting the received file is best effort; a failure here must not skip closing the
        // payload.
        runCatching {
            payload.asFile()?.asUri()?.let { uri ->
                appContext.contentResolver.delete(uri, null, null)
            }
        }
        payload.close()
    }

    private fun sendAck(
        session: AuthenticatedSession,
        envelopeId: String,
    ) {
        // If the ack envelope cannot be built, no ack is sent. A blank encryption key is passed as
        // null.
        val envelope = runCatching {
            protocolCodec.create(
                type = PacketType.Ack,
                fromDeviceId = session.profile.deviceId,
                payload = JSONObject().put("envelopeId", envelopeId),
                encryptionPublicKey = session.profile.encryptionPublicKey
                    .takeIf { it.isNotBlank() },
            )
        }.getOrNull() ?: return
        sendImmediate(session.endpointId, session.endpointEpoch, envelope.bytes, session)
    }

    /**
     * Outcomes without a peer id raise no notification.
     */
    private fun dispatchNotification(outcome: ReceiveOutcome) {
        val peerId = outcome.peerId ?: return
        val snapshot = repository.snapshot.value
        val peer = snapshot.peers.firstOrNull { it.deviceId == peerId }
        // Senders missing from the current snapshot get a generic name and never prominent alerts.
        val peerName = peer?.displayName ?: "Nearby person"
        val preview = outcome.preview.orEmpty()
        // Prominent alerts need the global friend-alert setting, an accepted friendship and that
        // peer's own prominent flag.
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

    private fun observeOutbox() {
        scope.launch {
            repository.outboxKicks.collect {
                // Each kick sends at most one envelope.
                val envelope = repository.nextSendable()
                if (envelope != null) {
                    sendEnvelope(envelope)
                }
            }
        }
    }

    private fun observeBlockedPeers() {
        scope.launch {
            repository.blockedPeers.collect { blocked ->
                activeSessions.forEach { (endpointId, session) ->
                    if (session.peerId == blocked) {
                        // A blocked peer in any session resets every endpoint and session, not
                        // only the blocked one, then advertising and discovery start again.
                        recentlySeen.remove(endpointId)
                        client.stopAdvertising()
                        client.stopAllEndpoints()
                        activeSessions.clear()
                        retryAt.clear()
                        sessionLifecycleEvents.decrementAndGet()
                        diagnostics.clearAllLinks()
                        diagnostics.setAdvertising(false, "Offgrid stopped")
                        diagnostics.setDiscovering(false, "Offgrid stopped")
                        meshController.noteTopologyChanged()
                        startAdvertising()
                        startDiscovery()
                        // After the reset, the remaining sessions are not checked for this
                        // emission.
                        return@collect
                    }
                }
            }
        }
    }

    private fun observeProfile() {
        scope.launch {
            repository.snapshot
                .map { snapshot ->
                    ProfileVisibility(
                        snapshot.displayName,
                        snapshot.status,
                        snapshot.availability,
                        snapshot.useLocalAi,
                        snapshot.pushToTalkActive,
                    )
                }
                .distinctUntilChanged()
                // The current profile is already advertised; react only to later changes.
                .drop(1)
                .collect { profile ->
                    activeSessions.values.forEach { session ->
                        if (!session.isHugPeer) return@forEach
                        // Only hug peers receive the updated signed profile.
                        sendSignedProfile(session, profile)
                    }
                    sessionLifecycleEvents.decrementAndGet()
                    diagnostics.setLinks(activeSessions.size, "Advertising profile refreshed")
                    discoveryResetEvents.decrementAndGet()
                    // Advertising and discovery are restarted so they carry the changed profile.
                    startAdvertising()
                    startDiscovery()
                }
        }
    }

    private fun startRetryLoop() {
        scope.launch {
            while (isActive) {
                // Pruning, outbox recovery and mesh flushing run every 15 seconds even when the
                // transport is not started.
                delay(15_000)
                pruneStalePhotoTransfers()
                meshController.prune()
                // Advertising is restarted only when started, not mid-refresh, and not yet ready.
                // Discovery follows the same rule below.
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

    private companion object
}
