package com.raldera.nearby.backend

import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NearbyConnectionsTransport : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private companion object {
        const val PAYLOAD_SEND_TIMEOUT_MS = 20_000L
    }

    @Volatile private var started = false
    private lateinit var repository: OffgridRepository
    private lateinit var protocolCodec: ProtocolCodec
    private lateinit var diagnostics: DiagnosticsManager
    private lateinit var client: ConnectionsClient
    private lateinit var scope: CoroutineScope
    private lateinit var endpointHints: ConcurrentHashMap<String, AdvertisedPeer>
    private lateinit var endpointLifecycles: EndpointLifecycleEpochs
    private lateinit var transportOperations: TransportOperationGate
    private lateinit var sessions: ConcurrentHashMap<String, AuthenticatedSession>
    private lateinit var connectedEndpoints: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var flushingPeers: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var payloadSendDeadlineJobs: ConcurrentHashMap<String, Job>
    private lateinit var outgoingPhotos: ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>
    private lateinit var activePhotoMessages: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var outboxRetryGate: OutboxRetryGate
    private enum class DeadlineDispatchResult { Issued, Rejected, Failed }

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
        // Declared before launch so the coroutine can compare the map entry against its own Job; a
        // later send that reuses the messageId replaces the entry and turns this deadline into a
        // no-op.
        deadline = scope.launch {
            delay(PAYLOAD_SEND_TIMEOUT_MS)
            // Conditional remove: proceeds only if this job still owns the slot, i.e. neither a
            // listener cleared it nor a newer send replaced it.
            if (!payloadSendDeadlineJobs.remove(messageId, deadline)) return@launch
            // Identity check: if the endpoint now has a different session, the timeout must not
            // tear that new session down.
            if (sessions[session.endpointId] !== session) return@launch
            // Copied into a list before aborting, so removals do not run while the entry set is
            // being iterated.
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
        // Registered before issuing so a fast completion listener finds and clears it; any earlier
        // deadline for the same messageId is cancelled.
        payloadSendDeadlineJobs.put(messageId, deadline)?.cancel()
        return when (val issue = issuePayloadForSession(session, payload, dispatchMonitor, dispatchEligibility)) {
            is PayloadIssueResult.Issued -> {
                issue.task
                    .addOnSuccessListener {
                        clearPayloadSendDeadline(messageId, deadline)
                        // FILE payloads stay open; the photo transfer that owns them closes them.
                        if (payload.type != Payload.Type.FILE) payload.close()
                        // Callbacks fire only while this exact session is current; a replaced
                        // session gets neither onSuccess nor onFailure.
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
            // Rejected means nothing was sent, so onFailure is not called and the session is not
            // failed.
            PayloadIssueResult.Rejected -> {
                clearPayloadSendDeadline(messageId, deadline)
                if (payload.type != Payload.Type.FILE) payload.close()
                DeadlineDispatchResult.Rejected
            }
        }
    }

    /**
     * Cancels only if this job still owns the entry, leaving a newer deadline for the same
     * messageId untouched.
     */
    private fun clearPayloadSendDeadline(messageId: String, deadline: Job) {
        if (payloadSendDeadlineJobs.remove(messageId, deadline)) deadline.cancel()
    }


    private fun abortOutgoingPhoto(key: PayloadKey) {
        val transfer = outgoingPhotos[key] ?: return
        // Lock plus conditional remove ensure that of concurrent aborts only one closes the
        // payload and clears progress.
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

    private fun issuePayloadAtEpoch(
        endpointId: String,
        endpointEpoch: Long,
        payload: Payload,
        expectedSession: AuthenticatedSession? = null,
        dispatchMonitor: Any? = null,
        extraEligibility: () -> Boolean = { true },
    ): PayloadIssueResult = synchronized(transportOperations) {
        // Fast path; started is checked again inside the epoch and monitor gates because it can
        // change before they run.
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
                    // A synchronous throw from sendPayload becomes Failed instead of escaping the
                    // lock.
                    issue = runCatching { client.sendPayload(endpointId, payload) }.fold(
                        onSuccess = { task -> PayloadIssueResult.Issued(task) },
                        onFailure = { error -> PayloadIssueResult.Failed(error) },
                    )
                }
            }
        }
        issue
    }

    private fun sendImmediate(
        endpointId: String,
        endpointEpoch: Long,
        bytes: ByteArray,
        expectedSession: AuthenticatedSession? = null,
        expectedAuthToken: ByteArray? = null,
    ): Boolean {
        // Decoded only to tag the diagnostics entry with an id; undecodable bytes give a null id.
        val decodedOnce = runCatching { protocolCodec.decode(bytes) }.getOrNull()
        val deviceId = expectedSession?.profile?.deviceId ?: endpointHints[endpointId]?.deviceId
        // Marked sensitive before sending.
        val payload = Payload.fromBytes(bytes).also { it.setSensitive(true) }

        fun handleFailure(error: Throwable) {
            handleSessionIoFailure(
                endpointId,
                "Immediate SessionClose attempt failed",
                error,
                expectedSession,
                endpointEpoch,
            )
        }

        return when (val issue = issuePayloadAtEpoch(
            endpointId = endpointId,
            endpointEpoch = endpointEpoch,
            payload = payload,
            expectedSession = expectedSession,
            extraEligibility = {
                expectedAuthToken?.contentEquals(endpointHints[endpointId]?.authToken) != false
            },
        )) {
            is PayloadIssueResult.Issued -> {
                issue.task
                    .addOnSuccessListener {
                        diagnostics.packetSent(deviceId, PacketType.SessionClose, bytes.size, decodedOnce?.id)
                    }
                    .addOnFailureListener { error -> handleFailure(error) }
                // True means the payload was handed to the client, not that it was delivered.
                true
            }
            is PayloadIssueResult.Failed -> {
                handleFailure(issue.error)
                false
            }
            // Rejected returns false without calling handleFailure.
            PayloadIssueResult.Rejected -> false
        }
    }
}
