package com.raldera.nearby.backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Picks the received relay authorization that covers an outgoing end-to-end
 * encrypted envelope, and issues, revokes and stores relay authorizations
 * exchanged with authenticated peers.
 */
class RelayCoordinator(
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val permitCodec: RelayPermitCodec,
    private val permitStore: RelayPermitStore,
    private val diagnostics: DiagnosticsManager,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Sends an encoded envelope to a device id through the attached transport. It is null while
    // detached, and then permit and revocation sends are skipped without error.
    @Volatile private var sender: ((String, EncodedEnvelope) -> Boolean)? = null
    // Incremented on each attach and on each matching detach, so a detach carrying an older value
    // does nothing. Example: two attaches return 1 and then 2, so detachTransport(1) fails its
    // compare-and-set and leaves the newer sender in place.
    private val transportGeneration = AtomicLong(0)
    // Holds peers, keyed by device id, that advertised relay and HPKE support and have a non-blank
    // encryption key. reconcilePeer issues permits only to peers in this map, and revokeIssued
    // sends revocations only to them.
    private val authenticatedPeers = ConcurrentHashMap<String, LocalProfile>()

    // Buffers one pending signal and drops the oldest on overflow, so tryEmit always succeeds
    // without suspending and a burst of changes collapses into fewer notifications.
    private val mutablePermitUpdates =
        MutableSharedFlow<Unit>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

    // Signals only that received or issued permit state changed; readers fetch current permits
    // through the accessors below.
    val permitUpdates: SharedFlow<Unit> = mutablePermitUpdates.asSharedFlow()

    init {
        scope.launch {
            // Reduces each snapshot to a map from device id to friendship and skips unchanged
            // maps, so reconciliation runs only when a friendship changes or a peer appears or
            // leaves.
            repository.snapshot
                .map { snapshot -> snapshot.peers.associate { it.deviceId to it.friendship } }
                .distinctUntilChanged()
                .collect { friendshipByDeviceId ->
                    authenticatedPeers.values.forEach { profile ->
                        friendshipByDeviceId[profile.deviceId]?.let { reconcilePeer(profile, it) }
                    }

                    // Sweeps every issued FRIEND permit, including those for peers not currently
                    // connected. The policy receives null when the subject is no longer in the
                    // snapshot.
                    permitStore.allIssued()
                        .filter { it.scope == RelayPermitScope.FRIEND }
                        .filter {
                            RelayPermitReconciliationPolicy.shouldRevokeFriendPermit(
                                friendshipByDeviceId[it.subjectId]
                            )
                        }
                        .forEach(::revokeIssued)
                }
        }
    }

    fun attachTransport(send: (String, EncodedEnvelope) -> Boolean): Long {
        // Incrementing before storing the sender makes the returned value identify this attachment
        // for detachTransport.
        val generation = transportGeneration.incrementAndGet()
        sender = send
        return generation
    }

    fun detachTransport(generation: Long) {
        // The compare-and-set checks that the caller still owns the current attachment and also
        // advances the generation, so repeating a detach with the same value is a no-op.
        if (transportGeneration.compareAndSet(generation, generation + 1)) {
            sender = null
            // Authentication state ends with the transport session, so peers must authenticate
            // again after a new attach.
            authenticatedPeers.clear()
        }
    }

    fun onAuthenticated(profile: LocalProfile) {
        // A peer missing either capability or an encryption key is ignored entirely: it gets no
        // map entry and no permits.
        if (!profile.capabilities.contains("relay-v1") ||
            !profile.capabilities.contains("e2ee-hpke-v1") ||
            profile.encryptionPublicKey.isBlank()
        ) {
            return
        }

        // Registered before the launch because reconcilePeer returns early for peers not in this
        // map.
        authenticatedPeers[profile.deviceId] = profile
        scope.launch {
            // Reads the current snapshot once. If the peer is not in it yet, the init collector
            // reconciles it when the peer appears.
            repository.snapshot.value.peers
                .firstOrNull { it.deviceId == profile.deviceId }
                ?.friendship
                ?.let { reconcilePeer(profile, it) }
        }
    }

    fun onDisconnected(peerId: String) {
        authenticatedPeers.remove(peerId)
    }

    // Returns false for other packet types so callers can route them elsewhere. For relay packets
    // it returns true once decoding and every check pass, even if the store reports no change.
    fun handleEnvelope(envelope: WireEnvelope, authenticatedProfile: LocalProfile): Boolean {
        if (envelope.type != PacketType.RelayPermit &&
            envelope.type != PacketType.RelayRevocation
        ) {
            return false
        }

        // Any exception from decoding, a require or the store is caught. Only its class name is
        // logged, and the result is false.
        return runCatching {
            val body = protocolCodec.body(envelope)
            when (envelope.type) {
                PacketType.RelayPermit -> {
                    val permit = permitCodec.decode(body)
                    // These checks bind the permit to the peer authenticated on this session and
                    // to this device as subject. Any mismatch throws and is recorded as a
                    // rejection.
                    require(permit.issuerId == authenticatedProfile.deviceId)
                    require(permit.issuerPublicKey == authenticatedProfile.publicKey)
                    require(permit.subjectId == identityManager.profile.deviceId)
                    // When the store reports no change, neither the diagnostic nor the update
                    // signal is produced.
                    if (permitStore.saveReceived(permit)) {
                        diagnostics.record(
                            category = DiagnosticCategory.Connection,
                            code = "relay_permit_received",
                            message = "Received ${permit.scope.name.lowercase()} relay authorization",
                            peerId = permit.issuerId,
                            packetId = envelope.id
                        )
                        mutablePermitUpdates.tryEmit(Unit)
                    }
                }
                PacketType.RelayRevocation -> {
                    val revocation = permitCodec.decodeRevocation(body)
                    require(revocation.issuerId == authenticatedProfile.deviceId)
                    require(revocation.issuerPublicKey == authenticatedProfile.publicKey)
                    require(revocation.subjectId == identityManager.profile.deviceId)
                    // A revocation emits an update but, unlike a received permit, records no
                    // diagnostic.
                    if (permitStore.applyRevocation(revocation)) {
                        mutablePermitUpdates.tryEmit(Unit)
                    }
                }
                else -> error("Unreachable relay packet type")
            }
            true
        }.onFailure { error ->
            diagnostics.record(
                category = DiagnosticCategory.Connection,
                code = "relay_permit_rejected",
                message = "Rejected invalid relay authorization",
                severity = DiagnosticSeverity.Warning,
                peerId = authenticatedProfile.deviceId,
                packetId = envelope.id,
                details = mapOf("error" to error.javaClass.simpleName)
            )
        }.getOrDefault(false)
    }

    fun permitFor(peerId: String, envelope: WireEnvelope): RelayPermit? {
        // Only envelopes this device authored and addressed directly to this peer qualify.
        if (envelope.senderId != identityManager.profile.deviceId || envelope.recipientId != peerId) {
            return null
        }
        // Version 1 and unencrypted envelopes never receive a permit.
        if (envelope.version < 2 || !protocolCodec.isEndToEndEncrypted(envelope)) {
            return null
        }

        val peer = repository.snapshot.value.peers.firstOrNull { it.deviceId == peerId } ?: return null
        if (repository.isPeerBlocked(peerId)) {
            return null
        }
        // Removing a friend still travels under the friend authorization.
        val friendRemoval = envelope.type == PacketType.FriendRemove &&
            peer.friendship == FriendshipState.Friend
        // Friend authorization takes precedence, so a FriendRequest to an authorized friend looks
        // up only FRIEND permits. A Knock to a peer that is not friend-authorized uses
        // ENCOUNTER_SILENT. A type outside the silent set to such a peer yields no scope and
        // returns null.
        val scopes = when {
            repository.isFriendAuthorized(peerId) || friendRemoval -> setOf(RelayPermitScope.FRIEND)
            envelope.type in SILENT_ENCOUNTER_TYPES -> setOf(RelayPermitScope.ENCOUNTER_SILENT)
            else -> emptySet()
        }
        if (scopes.isEmpty()) {
            return null
        }
        // Returns null when the fully encoded envelope exceeds maxEnvelopeBytes or encoding
        // throws. Example: a 4,200-byte encoding against a 4,096-byte limit yields null.
        return permitStore.receivedFor(peerId, scopes)
            ?.takeIf { envelopeSizeWithinPermit(envelope, it) }
    }

    fun allReceivedPermits(): List<RelayPermit> = permitStore.allReceived()

    fun issuedRevocations(): List<RelayRevocation> = permitStore.issuedRevocations()

    // Unlike permitFor, this checks only friend authorization; there are no envelope, block or
    // size checks.
    fun friendPermitFor(peerId: String): RelayPermit? {
        if (!repository.isFriendAuthorized(peerId)) {
            return null
        }
        return permitStore.receivedFor(peerId, setOf(RelayPermitScope.FRIEND))
    }

    /**
     * Issues or revokes reciprocal relay authorizations as recipient state changes.
     */
    private fun reconcilePeer(profile: LocalProfile, friendship: FriendshipState) {
        // This guard also stops calls from the snapshot collector for peers that disconnected
        // meanwhile.
        if (!authenticatedPeers.containsKey(profile.deviceId) || profile.encryptionPublicKey.isBlank()) {
            return
        }
        // Blocking revokes every scope issued to the peer, not just FRIEND.
        if (friendship == FriendshipState.Blocked) {
            permitStore.allIssued()
                .filter { it.subjectId == profile.deviceId }
                .forEach(::revokeIssued)
            return
        }
        // Every authenticated peer that is not blocked gets an encounter-silent permit, whatever
        // its friendship.
        ensureIssued(profile, RelayPermitScope.ENCOUNTER_SILENT)
        if (friendship == FriendshipState.Friend) {
            ensureIssued(profile, RelayPermitScope.FRIEND)
        } else {
            // Other states withdraw only the FRIEND permit and keep the encounter-silent one.
            permitStore.issuedFor(profile.deviceId, RelayPermitScope.FRIEND)?.let(::revokeIssued)
        }
    }

    private fun ensureIssued(profile: LocalProfile, scope: RelayPermitScope) {
        val current = permitStore.issuedFor(profile.deviceId, scope)
        // A permit with more than RENEW_BEFORE_MILLIS left is resent unchanged; otherwise a new
        // one is issued. Example: 45 days left resends the old permit, while 20 days left issues a
        // fresh one.
        if (current != null && current.expiresAt - clock() > RENEW_BEFORE_MILLIS) {
            sendPermit(profile, current)
            return
        }

        // If issuing throws, nothing is stored or sent and any existing permit stays as it is.
        runCatching {
            permitCodec.issue(profile.deviceId, scope)
        }.onSuccess { issued ->
            permitStore.saveIssued(issued)
            // Saving before sending keeps the permit recorded even when no transport is attached
            // or the send fails.
            sendPermit(profile, issued)
        }
    }

    private fun sendPermit(profile: LocalProfile, permit: RelayPermit) {
        runCatching {
            // The permit is encrypted to the recipient's encryption key. A codec failure drops the
            // send without error.
            protocolCodec.create(
                type = PacketType.RelayPermit,
                recipientId = profile.deviceId,
                body = permitCodec.encode(permit),
                recipientEncryptionPublicKey = profile.encryptionPublicKey
            )
        }.onSuccess { encoded ->
            if (sender?.invoke(profile.deviceId, encoded) == true) {
                // Recorded only when the transport accepted the envelope.
                diagnostics.record(
                    category = DiagnosticCategory.Connection,
                    code = "relay_permit_sent",
                    message = "Shared ${permit.scope.name.lowercase()} relay authorization",
                    peerId = profile.deviceId,
                    packetId = encoded.envelope.id
                )
            }
        }
    }

    private fun revokeIssued(permit: RelayPermit) {
        // If creating the revocation throws, the permit stays issued and nothing is signalled or
        // sent.
        runCatching { permitCodec.revoke(permit) }
            .onSuccess { revocation ->
                if (permitStore.applyRevocation(revocation)) {
                    // Signals before attempting the send. The revocation goes only to a subject
                    // authenticated right now, and send failures are ignored.
                    mutablePermitUpdates.tryEmit(Unit)
                    authenticatedPeers[permit.subjectId]?.let { profile ->
                        runCatching {
                            protocolCodec.create(
                                type = PacketType.RelayRevocation,
                                recipientId = permit.subjectId,
                                body = permitCodec.encode(revocation),
                                recipientEncryptionPublicKey = profile.encryptionPublicKey
                            )
                        }.getOrNull()?.let { encoded -> sender?.invoke(permit.subjectId, encoded) }
                    }
                }
            }
    }

    private fun envelopeSizeWithinPermit(envelope: WireEnvelope, permit: RelayPermit): Boolean =
        runCatching { protocolCodec.encode(envelope).size <= permit.maxEnvelopeBytes }
            .getOrDefault(false)

    private companion object {
        // Packet types that can travel under an encounter-silent permit when the peer is not
        // friend-authorized.
        val SILENT_ENCOUNTER_TYPES = setOf(
            PacketType.FriendRequest,
            PacketType.FriendResponse,
            PacketType.FriendRemove,
            PacketType.Knock,
            PacketType.Ack
        )

        // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
        const val RENEW_BEFORE_MILLIS = 30L * 24 * 60 * 60 * 1000
    }
}
