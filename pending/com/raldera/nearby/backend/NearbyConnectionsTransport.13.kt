package com.raldera.nearby.backend

import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class NearbyConnectionsTransport internal constructor(
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    internal val endpointLifecycles: EndpointLifecycleEpochs
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private companion object {
        private const val MAX_PHOTO_REMEMBERED_KEYS = 64
        private const val PHOTO_TRANSFER_IDLE_TIMEOUT_MS = 15 * 60 * 1000L
    }

    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingFileReceivedAt = ConcurrentHashMap<PayloadKey, Long>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()
    private val discardedPayloads = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val outgoingMeshPhotos = ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()

    /**
     * Each pass first snapshots stale entries into a list, then re-checks each one under its
     * endpoint epoch. Between the snapshot and the action another thread may have replaced or
     * refreshed the entry, so only the exact instance or timestamp that was seen is cleaned up.
     */
    private fun pruneStalePhotoTransfers(nowMs: Long) {
        incomingFileReceivedAt.entries
            .filter { (_, receivedAt) ->
                nowMs - receivedAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
            }
            .map { (key, receivedAt) -> key to receivedAt }
            .forEach { (key, receivedAt) ->
                runAtPayloadEpoch(key) {
                    // Comparing with the snapshotted receivedAt skips a key whose file entry was
                    // updated with a newer time after the snapshot.
                    if (
                        incomingFileReceivedAt[key] == receivedAt &&
                        nowMs - receivedAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
                    ) {
                        cleanupIncomingPayload(key, cancel = true)
                    }
                }
            }

        // Bindings are pruned here only while no file payload exists for the key; once a file
        // arrives, the incomingFileReceivedAt pass above handles the timeout instead.
        incomingPhotoBindings.entries
            .filter { (payloadKey, binding) ->
                !incomingFiles.containsKey(payloadKey) &&
                    nowMs - binding.createdAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
            }
            .map { (payloadKey, binding) -> payloadKey to binding }
            .forEach { (payloadKey, expectedBinding) ->
                runAtPayloadEpoch(payloadKey) {
                    if (
                        incomingPhotoBindings[payloadKey] === expectedBinding &&
                        !incomingFiles.containsKey(payloadKey) &&
                        nowMs - expectedBinding.createdAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
                    ) {
                        // The key is recorded as discarded before its state is cleaned up.
                        rememberDiscardedPayload(payloadKey)
                        cleanupIncomingPayload(payloadKey, cancel = true)
                    }
                }
            }
        incomingMeshBindings.entries
            .filter { (payloadKey, binding) ->
                !incomingFiles.containsKey(payloadKey) &&
                    nowMs - binding.createdAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
            }
            .map { (payloadKey, binding) -> payloadKey to binding }
            .forEach { (payloadKey, expectedBinding) ->
                runAtPayloadEpoch(payloadKey) {
                    if (
                        incomingMeshBindings[payloadKey] === expectedBinding &&
                        !incomingFiles.containsKey(payloadKey) &&
                        nowMs - expectedBinding.createdAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
                    ) {
                        rememberDiscardedPayload(payloadKey)
                        cleanupIncomingPayload(payloadKey, cancel = true)
                    }
                }
            }
        incomingPhotoMetadata.entries
            .filter { (_, metadata) ->
                nowMs - metadata.createdAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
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
                        nowMs - expectedMetadata.createdAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
                    ) {
                        // The two-argument remove only deletes the mapping if it still holds
                        // expectedMetadata.
                        incomingPhotoMetadata.remove(key, expectedMetadata)
                    }
                }
            }
        ignoredPhotos.entries
            .filter { (_, rememberedAt) ->
                nowMs - rememberedAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
            }
            .map { (key, rememberedAt) -> key to rememberedAt }
            .forEach { (key, rememberedAt) ->
                runAtEndpointEpoch(key.endpointId, key.endpointEpoch) {
                    if (
                        ignoredPhotos[key] == rememberedAt &&
                        nowMs - rememberedAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
                    ) {
                        ignoredPhotos.remove(key, rememberedAt)
                    }
                }
            }
        outgoingPhotos.entries
            .filter { (_, transfer) ->
                nowMs - transfer.lastActivityAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
            }
            .map { (payloadKey, transfer) -> payloadKey to transfer }
            .forEach { (payloadKey, expectedTransfer) ->
                runAtPayloadEpoch(payloadKey) {
                    // Holding the transfer's lock makes the recheck and the abort one step for any
                    // other code that locks the same transfer.
                    synchronized(expectedTransfer) {
                        if (
                            outgoingPhotos[payloadKey] === expectedTransfer &&
                            nowMs - expectedTransfer.lastActivityAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
                        ) {
                            abortOutgoingPhoto(payloadKey)
                        }
                    }
                }
            }
        outgoingMeshPhotos.entries
            .filter { (_, transfer) ->
                nowMs - transfer.lastActivityAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
            }
            .map { (payloadKey, transfer) -> payloadKey to transfer }
            .forEach { (payloadKey, expectedTransfer) ->
                runAtPayloadEpoch(payloadKey) {
                    synchronized(expectedTransfer) {
                        if (
                            outgoingMeshPhotos[payloadKey] === expectedTransfer &&
                            nowMs - expectedTransfer.lastActivityAt >= PHOTO_TRANSFER_IDLE_TIMEOUT_MS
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
     * If runIfCurrent returns false, the action still runs directly, so pruning is never skipped
     * for an endpoint epoch.
     */
    private fun runAtEndpointEpoch(endpointId: String, endpointEpoch: Long, action: () -> Unit) {
        if (!endpointLifecycles.runIfCurrent(endpointId, endpointEpoch, action)) action()
    }

    /**
     * Keeps at most 64 keys. The size check and eviction are not atomic, so concurrent callers can
     * briefly exceed the bound.
     */
    private fun rememberDiscardedPayload(payloadKey: PayloadKey) {
        while (discardedPayloads.size >= MAX_PHOTO_REMEMBERED_KEYS) {
            // Which key firstOrNull returns from a concurrent key set depends on hash order, not
            // insertion order. The break stops the loop if another thread emptied the set.
            val evicted = discardedPayloads.firstOrNull() ?: break
            discardedPayloads.remove(evicted)
        }
        discardedPayloads.add(payloadKey)
    }

    private fun rememberIgnoredPhoto(photoKey: PhotoKey) {
        while (ignoredPhotos.size >= MAX_PHOTO_REMEMBERED_KEYS) {
            val evicted = ignoredPhotos.keys.firstOrNull() ?: break
            // A null result means another thread already removed that key, so the loop stops
            // rather than spinning.
            ignoredPhotos.remove(evicted) ?: break
        }
        // This timestamp is what the ignoredPhotos pass in pruneStalePhotoTransfers compares
        // against the 15-minute (900000 ms) timeout.
        ignoredPhotos[photoKey] = System.currentTimeMillis()
    }

    internal fun broadcastProfile() {
        val profile = identityManager.getProfile()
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
                                // Sorting gives the same array order for the same capability set
                                // on every send.
                                profile.capabilities.sorted().forEach { put(it) }
                            }
                        )
                )
            }.getOrNull() ?: return@forEach
            sendImmediate(session.endpointId, session.endpointEpoch, envelope.bytes, session)
        }
    }

}
