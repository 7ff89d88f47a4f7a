package com.raldera.nearby.backend

import android.util.Log
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives Nearby FILE payloads for photos. Per-transfer state is keyed by endpoint id plus epoch,
 * so a reconnected endpoint never matches entries left over from its earlier connection.
 */
class NearbyConnectionsTransport(
    private val repository: OffgridRepository,
    private val protocolCodec: ProtocolCodec,
    private val photoProcessor: PhotoProcessor,
    private val meshController: MeshController,
    private val client: ConnectionsClient,
    private val scope: CoroutineScope,
    private val endpointLifecycles: EndpointLifecycleEpochs
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingUpdates = ConcurrentHashMap<PayloadKey, PayloadTransferUpdate>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val incomingFinalizing = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()

    private fun handlePhotoBinding(
        endpointId: String,
        endpointEpoch: Long,
        envelope: WireEnvelope,
        session: AuthenticatedSession
    ) {
        val binding = runCatching {
            protocolCodec.photoTransferBinding(envelope)
        }.getOrElse {
            disconnectInvalid(endpointId, "invalid photo FILE binding", endpointEpoch)
            return
        }
        val key = PayloadKey(endpointId, endpointEpoch, binding.payloadId)
        val photoKey = PhotoKey(endpointId, endpointEpoch, binding.messageId)
        var shouldCancel = false
        // Acts only while this epoch is still current and the binding arrived on the session now
        // registered for the endpoint. A replaced session's binding is silently dropped.
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            if (sessions[endpointId] !== session) return@runIfCurrent
            if (ignoredPhotos.containsKey(photoKey)) {
                rememberDiscardedPayload(key)
                cleanupIncomingPayload(key, cancel = true)
                shouldCancel = true
            } else if (
                incomingPhotoBindings.size >= 32 &&
                !incomingPhotoBindings.containsKey(key)
            ) {
                // Too many pending photo bindings: decline this FILE and drop any
                // photo metadata that already arrived for it.
                rememberDiscardedPayload(key)
                // Marking the photo ignored makes a later binding for the same message cancel at
                // once.
                rememberIgnoredPhoto(photoKey)
                incomingPhotoMetadata.remove(photoKey)
                shouldCancel = true
            } else {
                incomingPhotoBindings[key] = IncomingPhotoBinding(envelope, binding)
                tryFinalizePhoto(key)
            }
        }
        // Cancelling happens outside the epoch-guarded block, and its failure is ignored because
        // the transfer may already be gone.
        if (shouldCancel) runCatching { client.cancelPayload(binding.payloadId) }
    }

    /**
     * Allowed for an authorized friend, or a peer with an outgoing or accepted knock.
     */
    private fun canReceivePhoto(peerId: String): Boolean {
        val snapshot = repository.snapshot.value
        return if (repository.isFriendAuthorized(peerId)) true else snapshot.knocks.any {
            it.peerId == peerId && (it.direction == Direction.Outgoing || it.status == RequestStatus.Accepted)
        }
    }

    /**
     * Called whenever any piece arrives. It proceeds only once the binding, the metadata, the file
     * payload and a SUCCESS update are all present.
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
        // Several callbacks can complete the set at once. The set admits one launch per key.
        if (!incomingFinalizing.add(key)) return
        scope.launch { finalizeIncomingPhoto(key, metadata, payload) }
    }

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
            // A negative size means the length is unknown, so only a known length is compared.
            if (payloadBytes >= 0L && payloadBytes != metadata.spec.byteSize) return
            val incomingTemp = photoProcessor.createIncomingTemp(metadata.spec.messageId)
            temporary = incomingTemp
            // A null parent skips the free-space check. For example, a 5 MiB photo needs at least
            // 37 MiB usable.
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
                outcome.ackEnvelopeId?.let { ackId ->
                    sessions[key.endpointId]?.takeIf {
                        it.endpointEpoch == key.endpointEpoch && it.profile.deviceId == metadata.envelope.senderId
                    }?.let { sendAck(it, ackId) }
                }
                dispatchNotification(outcome)
                flushMesh()
            } else {
                // A photo the repository rejects is removed from storage.
                photoProcessor.discard(stored)
            }
        } catch (exception: Exception) {
            Log.w("OffgridNearby", "Could not finalize photo ${metadata.spec.messageId}", exception)
            committed?.let(photoProcessor::discard)
        } finally {
            temporary?.let(photoProcessor::discard)
            // This runs on every exit, including the early returns, so payload state is released
            // without cancelling the transfer.
            cleanupIncomingPayload(key, cancel = false)
        }
    }

    /**
     * Mesh variant: the record and its spec come from the mesh controller rather than separately
     * received metadata.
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

    private companion object
}
