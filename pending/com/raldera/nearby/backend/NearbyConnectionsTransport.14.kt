package com.raldera.nearby.backend

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NearbyConnectionsTransport(context: Context, deviceName: String) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private companion object {
        const val MeshMessageTimeoutMillis = 30_000L
    }
    private val context = context.applicationContext
    private val client = Nearby.getConnectionsClient(context)
    private val store = OutboxStore.get(this.context)
    private val meshController = MeshController(this.context, store) { packet ->
        ConnectivityStatusPolicy.isSendReady(started, Transport.Mesh, false, useInfrastructure = true)
    }
    private val diagnostics = DiagnosticsManager.get(this.context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val endpointLifecycles = EndpointLifecycleEpochs()
    @Volatile private var started = false
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val outgoingMeshPhotos = ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()
    private val activeMeshForwards = ConcurrentHashMap<String, ActiveMeshForward>()
    private val meshForwardLock = Any()
    private val meshFlushMutex = Mutex()

    fun flushMesh() {
        if (!started) return
        scope.launch {
            // The mutex keeps flushes from running side by side. The started flag is checked again
            // because the transport may have stopped before the lock was taken.
            meshFlushMutex.withLock {
                if (!started) return@withLock
                meshController.syncLocalOutbox()
                sessions.values
                    .filter { "mesh-v1" in it.profile.capabilities }
                    .forEach { startNextMeshForward(it) }
            }
        }
    }

    private fun startNextMeshForward(session: AuthenticatedSession) {
        val peerDeviceId = session.profile.deviceId
        // At most one forward runs per peer device at a time, because activeMeshForwards is keyed
        // by device id. A session that has been replaced in sessions is ignored.
        if (!started ||
            sessions[session.endpointId] !== session ||
            "mesh-v1" !in session.profile.capabilities ||
            activeMeshForwards.containsKey(peerDeviceId)
        ) return
        // Returns without reserving anything when nothing is due for this peer.
        val record = meshController.nextFor(
            peerDeviceId = peerDeviceId,
            peerSupportsPhotos = "photo-v1" in session.profile.capabilities,
        ) ?: return
        val relay = runCatching { meshController.buildRelay(record, peerDeviceId) }
            .onFailure { Log.w("OffgridMesh", "Could not build mesh relay ${record.key.envelopeId}", it) }
            .getOrNull() ?: return
        val forward = ActiveMeshForward(record, session)
        var reserved = false
        // The checks are repeated here because the session or the started flag can change while
        // the record and relay are being built. Reserving inside runIfCurrent means a forward is
        // never recorded for an endpoint whose epoch has already moved on.
        endpointLifecycles.runIfCurrent(session.endpointId, session.endpointEpoch) {
            if (!started ||
                sessions[session.endpointId] !== session ||
                synchronized(meshForwardLock) { activeMeshForwards.putIfAbsent(peerDeviceId, forward) } != null
            ) return@runIfCurrent
            reserved = true
        }
        if (!reserved) return
        // Ids are cut to 8 characters in the log.
        Log.i("OffgridMesh", "Forwarding ${record.type} ${record.key.envelopeId.take(8)} to ${peerDeviceId.take(8)} as hop ${record.hopCount + 1}")
        diagnostics.record(DiagnosticCategory.Mesh, "mesh_forward_started", "Forwarding ${record.type.name} as hop ${record.hopCount + 1}", peerDeviceId = peerDeviceId, envelopeId = record.key.envelopeId)
        // Photo forwards get 180 s against 30 s for other packets.
        scheduleMeshTimeout(forward, if (record.type == PacketType.Photo) 180_000L else MeshMessageTimeoutMillis)
        if (record.type == PacketType.Photo) sendMeshPhoto(forward, relay)
        else sendMeshPayload(forward, Payload.fromBytes(relay.bytes).apply { setSensitive(true) }) {}
    }

    private fun sendMeshPhoto(active: ActiveMeshForward, relay: EncodedEnvelope) {
        val record = active.record
        val upload = record.photoPath?.let(::File)
        val photoSpec = meshController.photoSpec(record)
        // A missing file or a size mismatch drops the record entirely rather than leaving it
        // queued for another attempt.
        if (upload == null || !upload.isFile || photoSpec == null || upload.length() != photoSpec.byteSize) {
            meshController.removeRecord(record.key)
            failActiveMeshForward(active, "Mesh photo file is missing")
            return
        }
        val payloadResult = runCatching {
            Payload.fromFile(upload).apply {
                setSensitive(true)
                setFileName("mesh-photo.webp")
            }
        }
        payloadResult.onFailure { failActiveMeshForward(active, "Could not open mesh photo", it) }
        val payload = payloadResult.getOrNull() ?: return
        val binding = runCatching {
            meshController.buildFileBinding(record, active.session.profile.deviceId, payload.id)
        }
        binding.onFailure {
            // The payload is not registered yet, so it has to be closed here.
            payload.close()
            failActiveMeshForward(active, "Could not bind mesh photo", it)
            return
        }
        val photoBinding = binding.getOrThrow()
        val photoTransfer = OutgoingMeshPhotoTransfer(record.key, active.session.profile.deviceId, payload, active)
        val key = PayloadKey(active.session.endpointId, active.session.endpointEpoch, payload.id)
        var registered = false
        // Registration is skipped if the forward was replaced or failed meanwhile. In that case
        // the payload is closed here, since nothing else owns it.
        endpointLifecycles.runIfCurrent(active.session.endpointId, active.session.endpointEpoch) {
            synchronized(meshForwardLock) {
                if (activeMeshForwards[active.session.profile.deviceId] !== active ||
                    sessions[active.session.endpointId] !== active.session
                ) return@runIfCurrent
                outgoingMeshPhotos[key] = photoTransfer
                registered = true
            }
        }
        if (!registered) {
            payload.close()
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        diagnostics.transferStarted(DiagnosticTransfer(payload.id, active.session.profile.deviceId, record.key.envelopeId, "Mesh photo", DiagnosticTransferDirection.Outgoing, photoSpec.byteSize, 0L, startedAt, startedAt, false, null))
        // The relay envelope goes first, then the file binding, then the photo file itself.
        val relayPayload = Payload.fromBytes(relay.bytes).apply { setSensitive(true) }
        // The steps are chained so that each payload is issued only after the previous one
        // succeeded. Each step first checks that this forward is still the active one.
        sendMeshPayload(active, relayPayload) {
            if (!isActiveMeshForward(active)) return@sendMeshPayload
            val retainedPayload = Payload.fromBytes(photoBinding.bytes).apply { setSensitive(true) }
            sendMeshPayload(active, retainedPayload) {
                if (!isActiveMeshForward(active)) return@sendMeshPayload
                sendMeshPayload(active, payload) {}
            }
        }
    }

    private fun sendMeshPayload(active: ActiveMeshForward, payload: Payload, onSuccess: () -> Unit) {
        when (val result = issuePayloadForSession(active.session, payload, meshForwardLock) { isActiveMeshForward(active) }) {
            is PayloadIssueResult.Issued -> result.task
                .addOnSuccessListener {
                    // File payloads stay open here, because the photo is registered in
                    // outgoingMeshPhotos. They are closed by abortOutgoingMeshPhoto.
                    if (payload.type != Payload.Type.FILE) payload.close()
                    if (isActiveMeshForward(active)) onSuccess()
                }
                .addOnFailureListener {
                    if (payload.type != Payload.Type.FILE) payload.close()
                    failActiveMeshForward(active, "Mesh payload send failed for ${active.record.key.envelopeId}", it)
                }
            is PayloadIssueResult.Failed -> {
                if (payload.type != Payload.Type.FILE) payload.close()
                failActiveMeshForward(active, "Mesh payload send threw for ${active.record.key.envelopeId}", result.error)
            }
            // A rejected file payload was already registered, so it is aborted through its key.
            // That also removes its outgoing transfer entry.
            PayloadIssueResult.Rejected -> if (payload.type == Payload.Type.FILE) {
                abortOutgoingMeshPhoto(PayloadKey(active.session.endpointId, active.session.endpointEpoch, payload.id))
            } else payload.close()
        }
    }

    private fun scheduleMeshTimeout(active: ActiveMeshForward, delayMillis: Long) {
        active.timeout = scope.launch {
            delay(delayMillis)
            if (isActiveMeshForward(active)) {
                // On timeout the endpoint is disconnected and its teardown runs before the forward
                // is failed.
                client.disconnectFromEndpoint(active.session.endpointId)
                handleDisconnected(
                    endpointId = active.session.endpointId,
                    session = active.session,
                    expectedLifecycleEpoch = NearbyConnectionCloseOwner.Unknown,
                )
                failActiveMeshForward(active, "Mesh forward to ${active.session.friendlyName} timed out")
            }
        }
    }

    private fun isActiveMeshForward(active: ActiveMeshForward): Boolean = synchronized(meshForwardLock) {
        activeMeshForwards[active.session.profile.deviceId] === active &&
            sessions[active.session.endpointId] === active.session
    }

    private fun failActiveMeshForward(active: ActiveMeshForward, message: String, error: Throwable? = null) {
        val deviceId = active.session.profile.deviceId
        val removed = synchronized(meshForwardLock) {
            // This removes the entry only if it still maps to this exact forward. A second call,
            // or a call for a forward that has been replaced, returns without logging or doing any
            // other cleanup.
            if (!activeMeshForwards.remove(deviceId, active)) return
            abortOutgoingMeshPhotos(active)
            true
        }
        if (removed) active.timeout?.cancel()
        if (error == null) Log.w("OffgridMesh", message) else Log.w("OffgridMesh", message, error)
        // Session I/O failure handling runs only when there is an error and the session is still
        // the current one for its endpoint.
        if (sessions[active.session.endpointId] === active.session && error != null) {
            handleSessionIoFailure(active.session.endpointId, message, error, active.session)
        }
    }

    fun abortOutgoingMeshPhotos(active: ActiveMeshForward) {
        synchronized(meshForwardLock) {
            // Only the photo transfers owned by this exact forward are aborted.
            ExactOwnerCleanupPolicy.keysOwnedBy(outgoingMeshPhotos, active) { it.forward }
                .forEach(::abortOutgoingMeshPhoto)
        }
    }

    private fun abortOutgoingMeshPhoto(key: PayloadKey) {
        val transfer = outgoingMeshPhotos[key] ?: return
        synchronized(transfer) {
            // The removal happens under the transfer's own lock, so only one caller cancels the
            // payload and closes it. If cancelPayload throws, the payload is still closed.
            if (!outgoingMeshPhotos.remove(key, transfer)) return
            diagnostics.transferFinished(key.payloadId, "Mesh photo transfer canceled")
            runCatching { client.cancelPayload(key.payloadId) }
            transfer.payload.close()
        }
    }

}
