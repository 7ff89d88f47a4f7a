package com.raldera.nearby.backend

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

@SuppressLint("MissingPermission")
class NearbyConnectionsTransport(
    private val context: Context,
    private val repository: OffgridRepository,
    private val notifications: OffgridNotifications,
    private val protocolCodec: ProtocolCodec,
    private val peerPublicKeyDirectory: PeerPublicKeyDirectory,
    private val meshController: MeshController,
    private val isOnline: () -> Boolean,
    private val diagnostics: DiagnosticsManager,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private val client: ConnectionsClient = Nearby.getConnectionsClient(context)
    private val pendingDiagnosticPings = ConcurrentHashMap<String, PendingDiagnosticPing>()
    private val activeMeshForwards = ConcurrentHashMap<String, ActiveMeshForward>()
    private val meshForwardLock = Any()

    @JvmField
    val endpointLifecycles = EndpointLifecycleEpochs()

    @JvmField
    val sessions = ConcurrentHashMap<String, AuthenticatedSession>()

    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()

    private companion object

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
        // If the pong can't be built, the ping goes unanswered and the connection stays open.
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

    private fun handleDiagnosticPong(
        envelope: WireEnvelope,
        session: AuthenticatedSession,
    ) {
        // A malformed pong is ignored rather than disconnecting, unlike a malformed ping.
        val pingId = runCatching { protocolCodec.diagnosticPingId(envelope) }.getOrNull()
            ?: return
        val pending = pendingDiagnosticPings.remove(pingId) ?: return
        // A pong from a different peer still consumes the pending entry and cancels its timeout,
        // but no round-trip time is reported.
        if (pending.peerId != session.profile.deviceId) {
            pending.timeout.cancel()
            return
        }
        pending.timeout.cancel()
        // Round-trip time is clamped at zero. For example, a ping started at 1000 and answered at
        // 1250 reports 250 ms.
        diagnostics.pingResult(
            peerId = pending.peerId,
            rttMillis = (SystemClock.elapsedRealtime() - pending.startedAtElapsed).coerceAtLeast(0L),
        )
    }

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
        // handleRelay suspends, so the endpoint may have reconnected or been given a new session
        // meanwhile. Results apply only while the epoch is still current and the exact same
        // session instance is still registered.
        if (
            !endpointLifecycles.isCurrent(endpointId, endpointEpoch) ||
            sessions[endpointId] !== session
        ) {
            return
        }
        if (!result.accepted) {
            Log.w(
                "OffgridMesh",
                "Dropping rejected mesh packet from ${session.profile.deviceId.take(8)}",
            )
            diagnostics.record(
                category = DiagnosticCategory.Mesh,
                eventType = "mesh_packet_rejected",
                summary = "Rejected relayed packet",
                severity = DiagnosticSeverity.Warning,
                peerId = session.profile.deviceId,
            )
            return
        }
        if (result.sendHopAck) {
            result.key?.let { sendMeshHopAck(session, it) }
        }
        if (result.needsPhoto) {
            // Finalizes only mesh photo bindings from this endpoint and epoch that refer to the
            // relayed packet.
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
        // Flushes when the packet must travel on or was delivered here.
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
        val binding = runCatching { protocolCodec.meshFileTransferBinding(envelope) }.getOrElse {
            disconnectInvalid(endpointId, "invalid mesh FILE binding", endpointEpoch)
            return
        }
        val key = MeshPacketKey(binding.originId, binding.envelopeId)
        val payloadKey = PayloadKey(endpointId, endpointEpoch, binding.payloadId)
        var cleanupPayload = false
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            if (sessions[endpointId] !== session) return@runIfCurrent
            // Pending mesh file bindings are capped at 32. A payload already bound may be rebound
            // at the cap, but a new one is discarded.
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
                directPeerId = session.profile.deviceId,
            )
            tryFinalizeMeshPhoto(payloadKey)
        }
        // Cancelling runs after the lifecycle block, and a failed cancel is ignored.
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
        // The conditional remove lets only one caller complete a given attempt. A stale or
        // mismatched acknowledgement returns without touching the forward, and the attempt's own
        // timeout can't also complete it.
        val completedAttempt = synchronized(meshForwardLock) {
            val attempt = activeMeshForwards[session.profile.deviceId]
            if (
                attempt == null || attempt.record.key != key ||
                attempt.session !== session ||
                !activeMeshForwards.remove(session.profile.deviceId, attempt)
            ) {
                return
            }
            abortOutgoingMeshPhotos(attempt)
            attempt
        }
        // Custody is recorded after the lock is released, once this attempt has been removed.
        meshController.markForwarded(key, session.profile.deviceId)
        completedAttempt.timeout?.cancel()
        Log.i(
            "OffgridMesh",
            "Stored ${key.envelopeId.take(8)} on ${session.profile.deviceId.take(8)} at hop ${completedAttempt.record.hopCount + 1}",
        )
        diagnostics.record(
            category = DiagnosticCategory.Mesh,
            eventType = "mesh_custody_received",
            summary = "Relay accepted durable custody at hop ${completedAttempt.record.hopCount + 1}",
            peerId = session.profile.deviceId,
            messageId = key.envelopeId,
        )
        flushMesh()
    }

    private fun sendMeshHopAck(
        session: AuthenticatedSession,
        key: MeshPacketKey,
    ) {
        val ack = runCatching {
            meshController.buildHopAck(session.profile.deviceId, key)
        }.getOrNull() ?: return
        sendImmediate(session.endpointId, session.endpointEpoch, ack.bytes, session)
    }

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
        // A message ID already stored for this sender must carry identical metadata. Any mismatch
        // drops the connection.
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
        endpointLifecycles.runIfCurrent(endpointId, endpointEpoch) {
            if (sessions[endpointId] !== session) return@runIfCurrent
            // Bindings that already arrived for this message in this epoch are discarded and their
            // payloads cancelled. The photo is marked ignored so later payloads are dropped too.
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
            // Metadata is capped at 32 entries. An over-cap photo is ignored and its payloads
            // cancelled, but unlike a duplicate it is not acknowledged.
            if (incomingPhotoMetadata.size >= 32 && !incomingPhotoMetadata.containsKey(key)) {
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
            // Clears an earlier ignore mark, so metadata sent again for the same photo in this
            // epoch can still be received.
            ignoredPhotos.remove(key)
            incomingPhotoMetadata[key] = IncomingPhotoMetadata(envelope, photo)
            // Payload bindings can arrive before their metadata, so any already waiting for this
            // message are finalized now.
            incomingPhotoBindings
                .filter {
                    it.key.endpointId == endpointId &&
                        it.key.endpointEpoch == endpointEpoch &&
                        it.value.binding.messageId == photo.messageId
                }
                .keys
                .forEach { tryFinalizePhoto(it) }
        }
        // The acknowledgement is sent after the lifecycle block, not inside it.
        if (acknowledgeExisting) {
            sendAck(session, photo.messageId)
        }
    }

}
