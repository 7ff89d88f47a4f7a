package com.raldera.nearby.backend

import android.os.SystemClock
import android.util.Log
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class NearbyConnectionsTransport(
    private val scope: CoroutineScope,
    private val repository: OffgridRepository,
    private val protocolCodec: ProtocolCodec,
    private val diagnostics: DiagnosticsManager,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    @Volatile private var started = false
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val flushingPeers = ConcurrentHashMap.newKeySet<String>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val activePhotoMessages = ConcurrentHashMap.newKeySet<String>()
    private val outboxRetryGate = OutboxRetryGate()

    private enum class DeadlineDispatchResult {
        Issued,
        Rejected,
        Failed,
    }

    /** Claims a one-shot flush of the peer's pending outbox on its current session. */
    private fun flushPeer(peerId: String) {
        // add() fails while a flush already holds this peer's claim, so at most one flush runs per
        // peer. Every exit below must remove peerId, or the peer can never be flushed again.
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

    private fun sendOutboxItem(
        endpointId: String,
        peerId: String,
        items: List<OutboxItem>,
        index: Int,
    ) {
        val session = sessions[endpointId]
        // The app may have stopped, or the endpoint may now belong to another session, since the
        // flush was claimed.
        if (!started || session?.profile?.deviceId != peerId) {
            flushingPeers.remove(peerId)
            return
        }
        if (repository.isPeerBlocked(peerId)) {
            flushingPeers.remove(peerId)
            // The peer may have been blocked after the flush began. Its link is torn down and
            // nothing more is sent.
            cleanupEndpoint(
                endpointId = endpointId,
                endpointEpoch = session.endpointEpoch,
                removePeerPresence = true,
                notifyPeerDisconnected = true,
            )
            return
        }
        // Items still in cooldown for this endpoint are skipped. A photo is retried no sooner than
        // every 180 s per item and endpoint, and other packets every 30 s.
        val drainResult = OutboxSendSelectionPolicy.drain(items, index, { item ->
            val cooldown = if (item.type == PacketType.Photo) {
                PHOTO_OUTBOX_RETRY_COOLDOWN_MS
            } else {
                OUTBOX_RETRY_COOLDOWN_MS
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
                val result = sendPayloadWithDeadline(
                    payloadId = item.id,
                    session = session,
                    payload = payload,
                    onSuccess = {
                        outboxRetryGate.sent(item.id, endpointId)
                        repository.markOutboxAttempt(item.id)
                        diagnostics.packetSent(
                            peerId,
                            item.type,
                            item.packet.size,
                            messageId = item.id,
                        )
                        continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                    },
                    onError = { error ->
                        flushingPeers.remove(peerId)
                        handleSessionIoFailure(endpointId, "Payload attempt failed for ${item.id}", error, session)
                    },
                )
                // Rejected releases the claim here because no callback will carry on. The onError
                // path releases it itself.
                if (result == DeadlineDispatchResult.Rejected) {
                    flushingPeers.remove(peerId)
                }
                // This always pauses. onSuccess resumes the flush at nextIndex + 1 through
                // continueOutboxFlush.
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
        // Launching keeps chained success callbacks from adding a stack frame per item.
        scope.launch { sendOutboxItem(endpointId, peerId, items, index) }
    }

    /**
     * Once this one-shot flush is exhausted, claims a new flush if items were queued after
     * `pendingOutbox` was read.
     */
    private fun finishPeerFlush(peerId: String, processedItems: List<OutboxItem>) {
        // The claim is released first because flushPeer rejected any items queued while it was
        // held. This recheck picks them up and may claim a new flush.
        flushingPeers.remove(peerId)
        val processedIds = processedItems.mapTo(mutableSetOf()) { item -> item.id }
        scope.launch {
            if (!started) return@launch
            if (sessions.values.none { session -> session.profile?.deviceId == peerId }) {
                return@launch
            }
            val pendingItems = repository.pendingOutbox(peerId)
            // Matching by id means items still pending only because of cooldown do not start
            // another flush, which would loop.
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
        // A missing profile is handled like a peer without photo-v1. The item is failed and the
        // drain moves on.
        val capabilities = current?.profile?.capabilities ?: run {
            repository.markOutboxFailed(item.id)
            Log.w(TAG, "Peer does not advertise photo-v1")
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        if ("photo-v1" !in capabilities) {
            repository.markOutboxFailed(item.id)
            Log.w(TAG, "Peer does not advertise photo-v1")
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        // A photo whose send is already in progress is skipped, not sent twice.
        if (!activePhotoMessages.add(item.id)) {
            return OutboxSendSelectionPolicy.DispatchDecision.Continue
        }
        val attachment = repository.photoAttachment(item.id)
        val localPath = attachment?.localPath
        val file = localPath?.let(::File)
        // A file whose length differs from the recorded byteSize is treated as missing.
        if (attachment == null || file == null || !file.isFile || file.length() != attachment.byteSize) {
            activePhotoMessages.remove(item.id)
            repository.markOutboxFailed(item.id)
            Log.w(TAG, "Photo file is missing for ${item.id}")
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
            Log.w(TAG, "Could not open photo ${item.id}", error)
            flushingPeers.remove(peerId)
            return OutboxSendSelectionPolicy.DispatchDecision.Pause
        }
        val envelope = runCatching {
            protocolCodec.create(
                type = PacketType.PhotoTransfer,
                recipientDeviceId = peerId,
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
            Log.w(TAG, "Could not bind photo ${item.id}", error)
            flushingPeers.remove(peerId)
            return OutboxSendSelectionPolicy.DispatchDecision.Pause
        }
        // endpointEpoch keeps a later connection that reuses this endpoint id from matching this
        // transfer.
        val key = PayloadKey(endpointId, session.endpointEpoch, payload.id)
        val transfer = OutgoingPhotoTransfer(item.id, peerId, payload)
        outgoingPhotos[key] = transfer
        val started = SystemClock.elapsedRealtime()
        diagnostics.transferStarted(
            DiagnosticTransfer(payload.id, peerId, item.id, "Photo", DiagnosticTransferDirection.Outgoing, attachment.byteSize, startedAtMs = started, updatedAtMs = started)
        )
        repository.updateTransferProgress(item.id, 0)
        val lessGuardedSession = session
        val lessGuardedPayload = payload
        // Each stage checks that this transfer is still the one registered under key and has not
        // been aborted.
        val photoSessionStillCurrent = {
            outgoingPhotos[key] === transfer && item.id in activePhotoMessages
        }
        fun abort(error: Throwable) {
            abortOutgoingPhoto(key)
            flushingPeers.remove(peerId)
            handleSessionIoFailure(endpointId, "Photo payload attempt failed for ${item.id}", error, lessGuardedSession)
        }

        // The sends run in a fixed order: message packet, then PhotoTransfer envelope, then the
        // file payload. Each starts only in the previous one's onSuccess.
        val envelopePayload = Payload.fromBytes(item.packet).apply { setSensitive(true) }
        val sentEnvelopePayload = sendPayloadWithDeadline(
            payloadId = item.id,
            session = lessGuardedSession,
            payload = envelopePayload,
            transfer = transfer,
            envelopeCheck = photoSessionStillCurrent,
            onSuccess = {
                diagnostics.packetSent(
                    peerId,
                    PacketType.Photo,
                    item.packet.size,
                    messageId = item.id,
                )
                if (item.id !in activePhotoMessages) {
                    // The photo was aborted while the message packet was in flight. Its remaining
                    // payloads are dropped and the flush moves on.
                    continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                    return@sendPayloadWithDeadline
                }
                val metadataPayload = Payload.fromBytes(envelope.bytes).apply { setSensitive(true) }
                val result = sendPayloadWithDeadline(
                    payloadId = item.id,
                    session = lessGuardedSession,
                    payload = metadataPayload,
                    transfer = transfer,
                    envelopeCheck = photoSessionStillCurrent,
                    onSuccess = {
                        diagnostics.packetSent(
                            peerId,
                            PacketType.PhotoTransfer,
                            envelope.bytes.size,
                            messageId = item.id,
                        )
                        val fileResult = sendPayloadWithDeadline(
                            payloadId = item.id,
                            session = lessGuardedSession,
                            payload = lessGuardedPayload,
                            transfer = transfer,
                            envelopeCheck = photoSessionStillCurrent,
                            onSuccess = {
                                continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                            },
                            onError = { error ->
                                abort(error)
                            },
                        )
                        if (fileResult == DeadlineDispatchResult.Rejected) {
                            // A rejected photo stage aborts only this photo and continues with the
                            // next item. A plain packet instead ends the flush.
                            abortOutgoingPhoto(key)
                            continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                        }
                    },
                    onError = { error ->
                        abort(error)
                    },
                )
                if (result == DeadlineDispatchResult.Rejected) {
                    abortOutgoingPhoto(key)
                    continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
                }
            },
            onError = { error ->
                abort(error)
            },
        )
        if (sentEnvelopePayload == DeadlineDispatchResult.Rejected) {
            abortOutgoingPhoto(key)
            continueOutboxFlush(endpointId, peerId, items, nextIndex + 1)
        }
        // The flush resumes from the last onSuccess or a rejection. Otherwise onError ends it.
        return OutboxSendSelectionPolicy.DispatchDecision.Pause
    }

    private companion object {
        private const val TAG = "OffgridNearby"
        /**
         * Photo retries wait six times longer than other packets: 180 000 ms against 30 000 ms.
         */
        private const val PHOTO_OUTBOX_RETRY_COOLDOWN_MS = 180_000L
        private const val OUTBOX_RETRY_COOLDOWN_MS = 30_000L
    }
}
