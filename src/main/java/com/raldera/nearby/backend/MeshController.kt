/*
 * Runs a store-and-forward mesh for signed envelopes. syncLocalOutbox copies this device's pending
 * outbox into meshStore, nextFor chooses a stored record for a link peer, and buildRelay,
 * buildFileBinding and buildHopAck wrap records for sending. handleRelay and completePhoto take
 * incoming relays and either deliver them to the repository or keep them for forwarding; a photo
 * usually needs both calls, because completePhoto returns not accepted when handleRelay has not
 * stored the record. meshStore holds the records and meshFileStore holds relay photo files, and
 * removeRecord and prune keep the two in step. ACKs are cached as generated records, and a stored
 * original is removed once its own recipient acknowledges it.
 */
package com.raldera.nearby.backend

import android.util.Log
import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * clock defaults to wall time, and every expiry, pruning and forwarding check reads it, so an
 * injected clock controls all of them.
 */
class MeshController(
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val meshStore: MeshStore,
    private val meshFileStore: MeshFileStore,
    private val photoProcessor: PhotoProcessor,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Read again from identityManager on each access rather than cached.
     */
    private val localId: String
        get() = identityManager.profile.deviceId

    /**
     * Prunes first, then rebuilds the set of local outbox keys from the repository; any local key
     * in meshStore that is not rebuilt is removed at the end, so items that left the outbox or now
     * fail a check drop out of the mesh too.
     */
    suspend fun syncLocalOutbox() {
        val now = clock()
        prune(now)
        val expected = repository.pendingOutbox()
            .filter { MeshRoutingPolicy.isRelayable(it.type) }
            .mapNotNull { item ->
                val envelope = runCatching { protocolCodec.decode(item.packet) }.getOrNull()
                    ?: return@mapNotNull null
                // Keeps an item only if the decoded envelope matches the queued item (sent by this
                // device, same recipient and type) and its signature checks under this device's
                // public key.
                if (envelope.senderId != localId ||
                    envelope.recipientId != item.peerId ||
                    envelope.type != item.type ||
                    !protocolCodec.verify(envelope, identityManager.profile.publicKey)
                ) {
                    return@mapNotNull null
                }
                val key = MeshPacketKey(localId, envelope.id)
                val photoPath = if (envelope.type == PacketType.Photo) {
                    repository.photoAttachment(envelope.id)?.localPath
                } else {
                    null
                }
                // A photo without an attachment file on disk is skipped, and its key is therefore
                // also removed from meshStore at the end.
                if (envelope.type == PacketType.Photo &&
                    (photoPath == null || !File(photoPath).isFile)
                ) {
                    return@mapNotNull null
                }
                // Local records start at hop 0, with ownsPhoto false because the path is the
                // repository's attachment, and generated false, which nextFor uses to hold them
                // back from their own recipient.
                meshStore.remember(
                    MeshPacketRecord(
                        key = key,
                        recipientId = item.peerId,
                        type = envelope.type,
                        packet = item.packet,
                        originPublicKey = identityManager.profile.publicKey,
                        hopCount = 0,
                        expiresAt = MeshRoutingPolicy.expiryFor(envelope.type, now),
                        photoPath = photoPath,
                        ownsPhoto = false,
                        generated = false,
                    ),
                    now,
                )
                key
            }.toSet()
        // Set difference: stored local keys minus the keys just confirmed, each removed along with
        // any file the store gives back.
        meshStore.localOutboxKeys(localId).subtract(expected).forEach(::removeRecord)
    }

    /**
     * Returns the first store candidate that is not addressed to this device, is not a photo
     * unless allowed, and is not this device's own non-generated packet bound for this same peer;
     * e.g. an own message to B is skipped when asked for B but returned when asked for C, while a
     * generated ACK to B is still returned for B.
     */
    fun nextFor(peerId: String, allowPhotos: Boolean): MeshPacketRecord? =
        meshStore.forwardCandidates(peerId, clock()).firstOrNull { record ->
            record.recipientId != localId &&
                (allowPhotos || record.type != PacketType.Photo) &&
                !(record.key.originId == localId && !record.generated && record.recipientId == peerId)
        }

    /**
     * Wraps the original signed bytes unchanged as unpadded base64url, with hopCount + 1 (a record
     * at hop 2 goes out as 3) and the same expiresAt; a failed require throws
     * IllegalArgumentException.
     */
    fun buildRelay(record: MeshPacketRecord, nextPeerId: String): EncodedEnvelope {
        require(MeshRoutingPolicy.canForward(record, clock())) {
            "Mesh packet cannot be forwarded"
        }
        require(nextPeerId != record.key.originId) {
            "Mesh packet cannot be returned to its origin"
        }
        return protocolCodec.create(
            type = PacketType.MeshRelay,
            recipientId = nextPeerId,
            body = JSONObject()
                .put(
                    KEY_ORIGIN_ENVELOPE,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(record.packet),
                )
                .put(KEY_ORIGIN_PUBLIC_KEY, record.originPublicKey)
                .put(KEY_HOP_COUNT, record.hopCount + 1)
                .put(KEY_EXPIRES_AT, record.expiresAt),
        )
    }

    /**
     * Links a transfer payload id (sent as a string) to the record key and photo size and hash;
     * throws IllegalStateException when the record has no readable photo spec.
     */
    fun buildFileBinding(record: MeshPacketRecord, nextPeerId: String, payloadId: Long): EncodedEnvelope {
        val spec = photoSpec(record) ?: error("Mesh record is not valid photo metadata")
        return protocolCodec.create(
            PacketType.MeshFileTransfer,
            nextPeerId,
            JSONObject()
                .put(KEY_ORIGIN_ID, record.key.originId)
                .put(KEY_ENVELOPE_ID, record.key.envelopeId)
                .put(KEY_PAYLOAD_ID, payloadId.toString())
                .put(KEY_BYTE_SIZE, spec.byteSize)
                .put(KEY_SHA256, spec.sha256),
        )
    }

    fun buildHopAck(peerId: String, key: MeshPacketKey): EncodedEnvelope =
        protocolCodec.create(
            PacketType.MeshHopAck,
            peerId,
            JSONObject()
                .put(KEY_ORIGIN_ID, key.originId)
                .put(KEY_ENVELOPE_ID, key.envelopeId),
        )

    /**
     * Rejects when the policy refuses the hop count or expiry, the bytes do not decode, the type
     * is not relayable, there is no recipient, the carried public key does not map to the sender,
     * or the signature fails.
     */
    suspend fun handleRelay(linkPeerId: String, relay: MeshRelayPacket): MeshIngressResult {
        val now = clock()
        if (!MeshRoutingPolicy.isAcceptableRelay(relay.hopCount, relay.expiresAt, now)) {
            return MeshIngressResult(accepted = false)
        }
        val envelope = runCatching { protocolCodec.decode(relay.originEnvelopeBytes) }
            .getOrNull()
            ?: return MeshIngressResult(accepted = false)
        val key = MeshPacketKey(envelope.senderId, envelope.id)
        if (!MeshRoutingPolicy.isRelayable(envelope.type) ||
            envelope.recipientId == null ||
            identityManager.deviceIdForPublicKey(relay.originPublicKey) != envelope.senderId ||
            !protocolCodec.verify(envelope, relay.originPublicKey)
        ) {
            return MeshIngressResult(accepted = false)
        }
        // This device's own packet coming back is acknowledged for the hop but not stored again.
        if (envelope.senderId == localId) return MeshIngressResult(accepted = true, key = key, sendHopAck = true)
        // Packets from blocked origins are dropped but still acknowledged.
        if (repository.snapshot.value.peers.any { it.deviceId == envelope.senderId && it.isBlocked }) {
            Log.i(TAG, "Dropping mesh packet from blocked origin ${envelope.senderId.take(8)}")
            return MeshIngressResult(accepted = true, key = key, sendHopAck = true)
        }
        val record = MeshPacketRecord(
            key = key,
            recipientId = envelope.recipientId,
            type = envelope.type,
            packet = relay.originEnvelopeBytes,
            originPublicKey = relay.originPublicKey,
            hopCount = relay.hopCount,
            expiresAt = relay.expiresAt,
            receivedFromPeerId = linkPeerId,
            acknowledges = acknowledgedKey(envelope),
        )
        // Passes the link peer to remember; only Conflict rejects, and any other result is logged
        // by name.
        val remembered = meshStore.remember(record, now, linkPeerId)
        if (remembered == MeshRememberResult.Conflict) return MeshIngressResult(accepted = false)
        Log.i(
            TAG,
            "${remembered.name.lowercase()} ${envelope.type} ${envelope.id.take(8)} " +
                "from ${linkPeerId.take(8)} at hop ${relay.hopCount}",
        )
        // A photo is ready at the final recipient when the repository already holds a verified
        // copy, and at a relay when the stored record's file exists and verifies; otherwise
        // needsPhoto asks the caller for the file, which completePhoto later handles.
        if (envelope.type == PacketType.Photo) {
            val spec = runCatching { protocolCodec.photoSpec(envelope) }.getOrNull()
                ?: return MeshIngressResult(accepted = false)
            val stored = meshStore.record(key)
            val isFinalRecipient = envelope.recipientId == localId
            val ready = if (isFinalRecipient) {
                repository.verifyStoredPhoto(spec, envelope.senderId)
            } else {
                stored?.photoPath?.let(::File)?.takeIf(File::isFile)
                    ?.let { photoProcessor.verifyIncoming(it, spec) } == true
            }
            if (!ready) {
                return MeshIngressResult(accepted = true, key = key, needsPhoto = true)
            }
            if (isFinalRecipient) {
                cacheAckFor(envelope)
                removeRecord(key)
            }
            return MeshIngressResult(
                accepted = true,
                key = key,
                sendHopAck = true,
                shouldForward = !isFinalRecipient,
            )
        }
        // An ACK prunes the original it acknowledges before the forwarding check, so relays drop
        // acknowledged packets too.
        if (envelope.type == PacketType.Ack) handleAcknowledgedPacket(envelope)
        if (envelope.recipientId != localId) {
            return MeshIngressResult(accepted = true, key = key, sendHopAck = true, shouldForward = true)
        }

        // If the repository rejects, the record stays stored and no ACK is cached.
        val outcome = repository.receive(envelope, viaMesh = true)
        if (!outcome.accepted) return MeshIngressResult(accepted = false)
        if (envelope.type != PacketType.Ack) cacheAckFor(envelope)
        removeRecord(key)
        Log.i(TAG, "Delivered ${envelope.type} ${envelope.id.take(8)} after ${relay.hopCount} hops")
        return MeshIngressResult(accepted = true, key = key, sendHopAck = true, receiveOutcome = outcome)
    }

    /**
     * Verifies the committed file against the spec decoded from the stored record. A relay keeps
     * it only when relayOwned and attachOwnedPhoto succeeds; the final recipient hands it to the
     * repository and caches an ACK.
     */
    suspend fun completePhoto(
        key: MeshPacketKey,
        committedFile: File,
        relayOwned: Boolean,
    ): MeshIngressResult {
        val record = meshStore.record(key) ?: return MeshIngressResult(accepted = false)
        val envelope = runCatching { protocolCodec.decode(record.packet) }.getOrNull()
            ?: return MeshIngressResult(accepted = false)
        val spec = photoSpec(record) ?: return MeshIngressResult(accepted = false)
        if (!photoProcessor.verifyIncoming(committedFile, spec)) {
            return MeshIngressResult(accepted = false)
        }
        if (record.recipientId != localId) {
            if (relayOwned && meshStore.attachOwnedPhoto(key, committedFile.absolutePath)) {
                Log.i(TAG, "Cached photo ${key.envelopeId.take(8)} for forwarding")
                return MeshIngressResult(accepted = true, key = key, sendHopAck = true, shouldForward = true)
            }
            return MeshIngressResult(accepted = false)
        }
        val outcome = repository.receivePhoto(envelope, spec, committedFile, viaMesh = true)
        if (!outcome.accepted) return MeshIngressResult(accepted = false)
        cacheAckFor(envelope)
        removeRecord(key)
        Log.i(TAG, "Delivered photo ${key.envelopeId.take(8)} after ${record.hopCount} hops")
        return MeshIngressResult(accepted = true, key = key, sendHopAck = true, receiveOutcome = outcome)
    }

    /**
     * Hooks direct, non-mesh deliveries into mesh state: an accepted ACK prunes its original, and
     * other accepted envelopes that produced an ackEnvelopeId get a cached mesh ACK.
     */
    fun observeDirectOutcome(original: WireEnvelope, outcome: ReceiveOutcome) {
        if (!outcome.accepted) return
        if (original.type == PacketType.Ack) {
            handleAcknowledgedPacket(original)
        } else if (outcome.ackEnvelopeId != null) {
            cacheAckFor(original)
        }
    }

    /**
     * Null when the packet fails to decode or carries no valid photo spec.
     */
    fun photoSpec(record: MeshPacketRecord): PhotoSpec? = runCatching {
        protocolCodec.photoSpec(protocolCodec.decode(record.packet))
    }.getOrNull()

    fun record(key: MeshPacketKey): MeshPacketRecord? = meshStore.record(key)

    fun hasRelayPhotoCapacity(byteSize: Long): Boolean = meshFileStore.hasCapacityFor(byteSize)

    fun commitRelayPhoto(source: File, key: MeshPacketKey): File =
        meshFileStore.commitVerified(source, key)

    fun discardRelayPhoto(file: File?) {
        meshFileStore.discard(file?.absolutePath)
    }

    fun markForwarded(key: MeshPacketKey, peerId: String): Boolean =
        meshStore.markForwarded(key, peerId, clock())

    /**
     * True once this device's own envelope has been marked forwarded to any peer.
     */
    fun hasRelayCustody(envelopeId: String): Boolean =
        meshStore.hasAnyForward(MeshPacketKey(localId, envelopeId))

    fun removeRecord(key: MeshPacketKey) {
        meshStore.remove(key)?.let(meshFileStore::discard)
    }

    /**
     * Prunes before collecting referenced paths, so files of records that just expired are not
     * counted as still referenced.
     */
    fun prune(now: Long = clock()) {
        meshStore.prune(now).forEach(meshFileStore::discard)
        meshFileStore.cleanupOrphans(meshStore.referencedOwnedPhotoPaths())
    }

    fun stats(): MeshStats = meshStore.stats(clock())

    /**
     * Returns an ACK already cached for the original's key, so repeat calls reuse it. Otherwise it
     * builds an ACK to the original sender that carries this profile; the creation call gets an
     * encryption key only when that peer advertises the capability, and returns null if creation
     * throws. The ACK record uses this device as origin and generated true, so nextFor can offer
     * it to the original sender.
     */
    private fun cacheAckFor(original: WireEnvelope): MeshPacketRecord? {
        // An ACK is terminal; do not create an ACK-of-an-ACK relationship.
        if (original.type == PacketType.Ack || original.recipientId != localId) return null
        val key = MeshPacketKey(original.senderId, original.id)
        meshStore.findAck(key)?.let { return it }
        val now = clock()
        val profile = identityManager.profile
        val encoded = runCatching {
            protocolCodec.create(
                type = PacketType.Ack,
                recipientId = original.senderId,
                body = JSONObject()
                    .put(KEY_ENVELOPE_ID, original.id)
                    .put(KEY_DISPLAY_NAME, profile.displayName)
                    .put(KEY_PUBLIC_KEY, profile.publicKey)
                    .put(KEY_ENCRYPTION_PUBLIC_KEY, profile.encryptionPublicKey),
                recipientEncryptionPublicKey = repository.snapshot.value.peers
                    .firstOrNull {
                        it.deviceId == original.senderId &&
                            it.capabilities.contains("e2ee-hpke-v1")
                    }
                    ?.encryptionPublicKey,
            )
        }.getOrNull() ?: return null
        val ackRecord = MeshPacketRecord(
            key = MeshPacketKey(localId, encoded.envelope.id),
            recipientId = original.senderId,
            type = PacketType.Ack,
            packet = encoded.bytes,
            originPublicKey = profile.publicKey,
            hopCount = 0,
            expiresAt = MeshRoutingPolicy.expiryFor(PacketType.Ack, now),
            generated = true,
            acknowledges = key,
        )
        // Reads the record back from the store instead of returning ackRecord directly.
        meshStore.remember(ackRecord, now)
        return meshStore.record(ackRecord.key)
    }

    /**
     * Removal requires that the ACK's sender is the stored packet's recipient, so an ACK from any
     * other device leaves the packet in place.
     */
    private fun handleAcknowledgedPacket(ack: WireEnvelope) {
        val key = acknowledgedKey(ack) ?: return
        val original = meshStore.record(key) ?: return
        // Only remove the packet when the ACK comes from its recipient.
        if (original.recipientId == ack.senderId) removeRecord(key)
    }

    /**
     * An ACK is addressed to the original sender, so the key is (ACK recipient, body envelopeId);
     * e.g. an ACK from B to A about e1 gives (A, e1). Returns null for non-ACKs, a missing field
     * or a null recipient.
     */
    private fun acknowledgedKey(ack: WireEnvelope): MeshPacketKey? {
        if (ack.type != PacketType.Ack) return null
        val id = runCatching { protocolCodec.body(ack).getString(KEY_ENVELOPE_ID) }
            .getOrNull() ?: return null
        return MeshPacketKey(ack.recipientId ?: return null, id)
    }

    /**
     * These strings are JSON field names in envelope bodies that peers also read, so renaming one
     * changes the wire format.
     */
    private companion object {
        private const val TAG = "OffgridMesh"
        private const val KEY_ORIGIN_ENVELOPE = "originEnvelope"
        private const val KEY_ORIGIN_PUBLIC_KEY = "originPublicKey"
        private const val KEY_HOP_COUNT = "hopCount"
        private const val KEY_EXPIRES_AT = "expiresAt"
        private const val KEY_ENVELOPE_ID = "envelopeId"
        private const val KEY_PAYLOAD_ID = "payloadId"
        private const val KEY_BYTE_SIZE = "byteSize"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_ORIGIN_ID = "originId"
        private const val KEY_DISPLAY_NAME = "displayName"
        private const val KEY_PUBLIC_KEY = "publicKey"
        private const val KEY_ENCRYPTION_PUBLIC_KEY = "encryptionPublicKey"
    }
}
