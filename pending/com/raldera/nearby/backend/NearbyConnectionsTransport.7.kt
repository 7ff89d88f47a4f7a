package com.raldera.nearby.backend

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.raldera.nearby.call.CallRoute
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignalCodec
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/**
 * Carries Nearby Connections links for one device: authenticates each endpoint, keeps one session
 * per peer device and routes signed envelopes to the call, mesh, relay, photo and UWB handlers.
 */
class NearbyConnectionsTransport(
    context: Context,
    internal val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val notifier: NearbyNotifier,
    private val uwbCoordinator: UwbCoordinator,
    private val relayCoordinator: RelayCoordinator,
    internal val diagnostics: DiagnosticsManager,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private val meshController = MeshController(
        context = context.applicationContext,
        identityManager = identityManager,
        protocolCodec = protocolCodec,
        transport = this,
        diagnostics = diagnostics,
        scope = repository.appScope,
    )

    private companion object

    internal val client: ConnectionsClient = Nearby.getConnectionsClient(context.applicationContext)
    private val meshLinkPolicy = MeshLinkPolicy(identityManager.profile.deviceId)
    internal val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    internal val authTokens = ConcurrentHashMap<String, ByteArray>()
    internal val endpointLifecycles = EndpointLifecycleEpochs()
    private val incomingConnections = ConcurrentHashMap<String, Boolean>()
    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    internal val requestedEndpoints = ConcurrentHashMap.newKeySet<String>()
    internal val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val flushingPeers = ConcurrentHashMap.newKeySet<String>()
    private val authenticationJobs = ConcurrentHashMap<String, Job>()
    private val requestDeadlineJobs = ConcurrentHashMap<String, Job>()
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    private val endpointBandwidth = ConcurrentHashMap<String, NearbyLinkQuality>()
    private val pendingPeerRecoveries = ConcurrentHashMap<String, PendingPeerRecovery>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val activePhotoMessages = ConcurrentHashMap.newKeySet<String>()
    private val outboxRetryGate = OutboxRetryGate()
    private val callRuntime: CallRuntime

    @Volatile
    internal var started = false
        private set

    init {
        callRuntime = CallRuntime(
            scope = repository.appScope,
            repository = repository,
            identityManager = identityManager,
            protocolCodec = protocolCodec,
            diagnostics = diagnostics,
            signalPath = this,
        )
    }

    // Completes the hello handshake of a connected endpoint whose auth token matches:
    // checks the presented identity, settles duplicate links and opens the session.
    private fun completeHelloAuthentication(
        endpointId: String,
        token: ByteArray,
        profile: LocalProfile,
        endpointEpoch: Long,
    ) {
        // A hello counts only while the transport runs and the endpoint is still connected; late
        // packets from a dropped link are ignored.
        if (!started || !connectedEndpoints.contains(endpointId)) return
        val expectedToken = authTokens[endpointId]
        // An endpoint with no recorded token can never authenticate, because a null token rejects
        // just like a mismatch.
        if (expectedToken == null || !expectedToken.contentEquals(token)) return
        val hint = endpointHints[endpointId]
        // The identity seen in discovery must match the one presented in the hello, so a peer
        // cannot advertise as one device and sign in as another.
        if (hint != null && hint.deviceId != profile.deviceId) {
            disconnectInvalid(endpointId, "advertised identity changed", endpointEpoch)
            return
        }
        val knownPeer = repository.snapshot.value.peers.firstOrNull { it.deviceId == profile.deviceId }
        // The key check applies only once a public key is stored for this device; a first contact
        // is accepted with whatever key it presents.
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
        val existing = sessions[endpointId]
        if (existing != null) {
            // A repeated hello with the same device and both keys only refreshes state and clears
            // pending deadlines; any change in keys on a live session drops the link.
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
        // Without a recorded direction the link counts as outgoing for the tie-break.
        val incoming = incomingConnections[endpointId] ?: false
        // Other sessions for the same device are gathered before this session is stored, so this
        // endpoint is never counted as its own duplicate.
        val duplicates = sessions.values.filter {
            it.endpointId != endpointId && it.profile.deviceId == profile.deviceId
        }
        // Both sides run the same tie-break on device ids and link directions, so both keep the
        // same link; here the candidate loses and the older links stay.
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
        // Stays null when the peer is not authorized or authenticatePeer returns no generation;
        // either case is handled as a blocked identity.
        var session: AuthenticatedSession? = null
        repository.runIfPeerAuthorized(profile.deviceId) {
            val generation = repository.authenticatePeer(
                profile.deviceId,
                profile.displayName,
                profile.publicKey,
                profile.encryptionPublicKey,
                profile.capabilities,
                linkQuality = endpointBandwidth[endpointId] ?: NearbyLinkQuality.Unknown,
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
        // Duplicates are retired only after the new session is stored, so the peer keeps a session
        // the whole time.
        duplicates.forEach {
            cleanupEndpoint(it.endpointId, it.endpointEpoch, retire = true, disconnect = true, expectDisconnect = true)
        }
        flushingPeers.remove(profile.deviceId)
        pendingPeerRecoveries.remove(profile.deviceId)
        relayCoordinator.onAuthenticated(profile)
        diagnostics.authenticated(profile.deviceId, profile.displayName, endpointId)
        // knownPeer was read before authenticatePeer, so its connected flag and last-seen time
        // describe the peer before this link.
        maybeNotifyNearbyFriend(knownPeer)
        Log.i("OffgridNearby", "Authenticated ${profile.displayName} (${profile.deviceId.take(8)})")
        flushPeer(profile.deviceId)
        flushMesh()
    }

    private fun maybeNotifyNearbyFriend(peer: Peer?) {
        if (peer == null ||
            peer.friendship != FriendshipState.Friend ||
            peer.isConnected ||
            !peer.nearbyAlerts ||
            !repository.snapshot.value.nearbyAlerts
        ) return
        val now = System.currentTimeMillis()
        // The alert fires when the friend was never seen (lastSeenAt <= 0) or was last seen at
        // least 300,000 ms (five minutes) ago.
        if (peer.lastSeenAt <= 0L || now - peer.lastSeenAt >= 5 * 60_000L) {
            notifier.nearbyFriend(peer.deviceId, peer.displayName)
        }
    }

    private suspend fun handleDomainEnvelope(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
    ) {
        // Envelopes from an earlier lifecycle of the same endpoint id are dropped silently.
        val session = sessions[endpointId]?.takeIf { it.endpointEpoch == endpointEpoch } ?: return
        if (repository.isPeerBlocked(session.profile.deviceId)) {
            cleanupEndpoint(endpointId, endpointEpoch, retire = true, disconnect = true, expectDisconnect = true)
            return
        }
        // The sender must be the session's peer, the recipient this device, and the signature must
        // verify against the session's key.
        if (envelope.senderId != session.profile.deviceId ||
            envelope.recipientId != identityManager.profile.deviceId ||
            !protocolCodec.verify(envelope, session.profile.publicKey)
        ) {
            disconnectInvalid(endpointId, "invalid signed envelope", endpointEpoch)
            return
        }
        // Current means the epoch is still live and the stored session is this exact object, not
        // just one with equal fields.
        fun endpointIsCurrent(): Boolean =
            endpointLifecycles.isCurrent(endpointId, endpointEpoch) &&
                sessions[endpointId] === session

        if (!endpointIsCurrent()) return

        when (envelope.type) {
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
            PacketType.FindRequest,
            PacketType.FindResponse,
            PacketType.UwbOffer,
            PacketType.UwbAnswer,
            PacketType.FindStop,
            -> uwbCoordinator.handleEnvelope(envelope)
            else -> {
                val outcome = repository.receive(envelope)
                // The endpoint may have been replaced while receiving.
                if (!endpointIsCurrent() || !outcome.accepted) return
                meshController.observeDirectOutcome(envelope, outcome)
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
                    // Also clears the mark when no outgoing entry was bound to the message.
                    activePhotoMessages.remove(messageId)
                }
                outcome.ackEnvelopeId?.let { sendAck(session, it) }
                dispatchNotification(outcome)
                flushMesh()
            }
        }
    }

    private fun handleCallSignal(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        // Call signals must arrive end-to-end encrypted; a plain one drops the link.
        if (!protocolCodec.isEndToEndEncrypted(envelope)) {
            disconnectInvalid(endpointId, "unencrypted call signal", endpointEpoch)
            return
        }
        // Only decoding runs inside runCatching, so a disconnect from the binding check below is
        // not reported a second time as a decode failure.
        runCatching {
            CallSignalCodec.decode(protocolCodec.body(envelope))
        }.onSuccess { signal ->
            if (!CallSignalEnvelopeBinding.matches(
                    signal = signal,
                    envelope = envelope,
                    localDeviceId = identityManager.profile.deviceId,
                    peerDeviceId = session.profile.deviceId,
                )
            ) {
                disconnectInvalid(endpointId, "call signal identity mismatch", endpointEpoch)
                // onSuccess is inline, so this returns from handleCallSignal and the signal never
                // reaches the call runtime.
                return
            }
            callRuntime.receiveVerifiedSignal(signal, CallRoute.Nearby)
        }.onFailure {
            disconnectInvalid(endpointId, "invalid call signal", endpointEpoch)
        }
    }

}
