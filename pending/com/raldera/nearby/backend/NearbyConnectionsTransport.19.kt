package com.raldera.nearby.backend

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class NearbyConnectionsTransport(
    context: Context,
    private val repository: OffgridRepository,
    scope: CoroutineScope,
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    private val client = Nearby.getConnectionsClient(context)
    private val uwbCoordinator = UwbCoordinator(context, scope)
    private val relayCoordinator = RelayCoordinator(context, scope, uwbCoordinator)
    private val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    private val authTokens = ConcurrentHashMap<String, ByteArray>()
    private val endpointLifecycles = EndpointLifecycleEpochs()
    private val incomingConnections = ConcurrentHashMap<String, Boolean>()
    private val sessions = ConcurrentHashMap<String, AuthenticatedSession>()
    private val requestedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
    private val expectedDisconnects = ConcurrentHashMap.newKeySet<EndpointEpochKey>()
    private val flushingPeers = ConcurrentHashMap.newKeySet<String>()
    private val authenticationJobs = ConcurrentHashMap<String, Job>()
    private val requestDeadlineJobs = ConcurrentHashMap<String, Job>()
    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    private val endpointBandwidth = ConcurrentHashMap<String, NearbyLinkQuality>()
    private val incomingFiles = ConcurrentHashMap<PayloadKey, Payload>()
    private val incomingPhotoMetadata = ConcurrentHashMap<PhotoKey, IncomingPhotoMetadata>()
    private val incomingPhotoBindings = ConcurrentHashMap<PayloadKey, IncomingPhotoBinding>()
    private val incomingMeshBindings = ConcurrentHashMap<PayloadKey, IncomingMeshBinding>()
    private val ignoredPhotos = ConcurrentHashMap<PhotoKey, Long>()
    private val discardedPayloads = ConcurrentHashMap.newKeySet<PayloadKey>()
    private val outgoingPhotos = ConcurrentHashMap<PayloadKey, OutgoingPhotoTransfer>()
    private val outgoingMeshPhotos = ConcurrentHashMap<PayloadKey, OutgoingMeshPhotoTransfer>()
    private val incomingCallStreams = ConcurrentHashMap<PayloadKey, Payload>()
    private val outgoingCallStreams = ConcurrentHashMap<PayloadKey, OutgoingCallStream>()
    private val activeMeshForwards = ConcurrentHashMap<String, ActiveMeshForward>()
    private val pendingDiagnosticPings = ConcurrentHashMap<String, PendingDiagnosticPing>()
    private val meshForwardLock = Any()
    private val outboxRetryGate = OutboxRetryGate()
    private val callRuntime = CallRuntime(
        context = context.applicationContext,
        repository = repository,
        scope = scope,
        transport = this,
        signalPath = this,
        backgroundSettings = repository::outboxBackgroundSettings,
    )

    fun cleanupEndpoint(
        endpointId: String,
        expectedGeneration: Long? = null,
        retire: Boolean = false,
        disconnect: Boolean = false,
        expectDisconnect: Boolean = false,
    ): Boolean {
        // Runs the cleanup under the endpoint's lifecycle epoch; the generation passed in is what
        // tags the expected disconnect below.
        return endpointLifecycles.invalidateWithEpoch(endpointId, expectedGeneration) { invalidatedGeneration ->
            val session = sessions.remove(endpointId)
            val sessionPeerId = session?.profile?.deviceId
            // Falls back to the advertised hint so pending pings are still cleared for endpoints
            // that never authenticated.
            val peerId = sessionPeerId
                ?: endpointHints[endpointId]?.deviceId
            authenticationJobs.remove(endpointId)?.cancel()
            requestDeadlineJobs.remove(endpointId)?.cancel()
            requestedEndpoints.remove(endpointId)
            connectedEndpoints.remove(endpointId)
            authTokens.remove(endpointId)
            incomingConnections.remove(endpointId)
            endpointBandwidth.remove(endpointId)
            outboxRetryGate.endpointClosed(endpointId)
            incomingFiles.keys
                .filter { it.endpointId == endpointId }
                .forEach { cleanupIncomingPayload(it, cancel = true) }
            incomingCallStreams.entries
                .filter { it.key.endpointId == endpointId }
                .forEach { (key, payload) ->
                    if (incomingCallStreams.remove(key, payload)) {
                        // A failed cancel must not skip closing the payload.
                        runCatching { client.cancelPayload(payload.id) }
                        payload.close()
                    }
                }
            outgoingCallStreams.entries
                .filter { it.key.endpointId == endpointId }
                .forEach { (key, outgoing) -> finishOutgoingCallStream(key, outgoing, cancel = true, notifyFailure = false) }
            incomingPhotoBindings.keys
                .filter { it.endpointId == endpointId }
                .forEach { cleanupIncomingPayload(it, cancel = true) }
            incomingMeshBindings.keys
                .filter { it.endpointId == endpointId }
                .forEach { cleanupIncomingPayload(it, cancel = true) }
            incomingPhotoMetadata.keys.removeAll { it.endpointId == endpointId }
            ignoredPhotos.keys.removeAll { it.endpointId == endpointId }
            discardedPayloads.removeAll { it.endpointId == endpointId }
            outgoingPhotos.keys
                .filter { it.endpointId == endpointId }
                .forEach { abortOutgoingPhoto(it) }
            outgoingMeshPhotos.keys
                .filter { it.endpointId == endpointId }
                .forEach { abortOutgoingMeshPhoto(it) }
            if (peerId != null) {
                pendingDiagnosticPings.entries
                    .filter { it.value.peerId == peerId }
                    .forEach { (id, pending) ->
                        if (pendingDiagnosticPings.remove(id, pending)) {
                            pending.timeout.cancel()
                        }
                    }
            }
            if (sessionPeerId != null) {
                synchronized(meshForwardLock) {
                    val forward = activeMeshForwards[sessionPeerId]
                    // The identity check leaves alone a forward that already belongs to a newer
                    // session for the same device.
                    if (forward != null && forward.session === session &&
                        activeMeshForwards.remove(sessionPeerId, forward)
                    ) {
                        forward.timeout?.cancel()
                    }
                }
            }
            // One device can hold several endpoints; the peer is reported lost only when no
            // authenticated session for it remains.
            if (sessionPeerId != null && sessions.values.none { it.profile.deviceId == sessionPeerId }) {
                repository.lostPeer(sessionPeerId)
                uwbCoordinator.onPeerDisconnected(sessionPeerId)
                relayCoordinator.onDisconnected(sessionPeerId)
                flushingPeers.remove(sessionPeerId)
                callRuntime.onDirectPeerDisconnected(sessionPeerId)
            }
            if (retire) retireEndpointState(endpointId)
            if (expectDisconnect && invalidatedGeneration != null) {
                // Keyed by generation, so a disconnect callback for this epoch is recognised as
                // expected while a later epoch's is not.
                expectedDisconnects += EndpointEpochKey(endpointId, invalidatedGeneration)
            }
            // Runs last, after all local state for the endpoint is cleared.
            if (disconnect) runCatching { client.disconnectFromEndpoint(endpointId) }
        }
    }

    private fun retireEndpoint(endpointId: String) {
        // Leaves hints and request state untouched while the endpoint is still active.
        endpointLifecycles.runIfInactive(endpointId) { retireEndpointState(endpointId) }
    }

    private fun retireEndpointState(endpointId: String) {
        requestDeadlineJobs.remove(endpointId)?.cancel()
        requestedEndpoints.remove(endpointId)
        endpointHints.remove(endpointId)
        endpointHintSeenAt.remove(endpointId)
    }

    // Layout: 'O' 'G' magic, version 1, device id bytes, name length byte, UTF-8 display name.
    private fun encodeEndpointInfo(profile: LocalProfile): ByteArray {
        val id = IdentityManager.decodeBase64Url(profile.deviceId)
        val name = profile.displayName
            .truncateUtf8(80)
            .toByteArray(StandardCharsets.UTF_8)
        // Assumes a 32-byte device id; the header is 2 magic + 1 version + 32 id + 1 length = 36
        // bytes.
        return ByteBuffer.allocate(2 + 1 + 32 + 1 + name.size)
            .order(ByteOrder.BIG_ENDIAN)
            .put('O'.code.toByte())
            .put('G'.code.toByte())
            .put(1.toByte())
            .put(id)
            .put(name.size.toByte())
            .put(name)
            .array()
    }

    private fun decodeEndpointInfo(bytes: ByteArray?): AdvertisedPeer? =
        runCatching {
            // 36 header bytes plus at most 80 name bytes, matching the encoder's truncation, gives
            // 116.
            require(bytes != null && bytes.size in 36..116)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            require(
                buffer.get() == 'O'.code.toByte() &&
                    buffer.get() == 'G'.code.toByte() &&
                    buffer.get().toInt() == 1
            )
            val id = ByteArray(32).also(buffer::get)
            // Masked because the length byte is read as signed; 0x80 would otherwise be -128.
            val nameLength = buffer.get().toInt() and 0xFF
            // Rejects trailing bytes and empty names; the encoder never writes an empty name.
            require(nameLength == buffer.remaining() && nameLength > 0)
            val nameBytes = ByteArray(nameLength).also(buffer::get)
            val name = String(nameBytes, StandardCharsets.UTF_8)
                .let(IdentityManager::normalizeAndValidateDisplayName)
            AdvertisedPeer(IdentityManager.encodeBase64Url(id), name)
        }.getOrNull()

    private fun String.truncateUtf8(maxBytes: Int): String {
        val output = StringBuilder()
        var index = 0
        while (index < length) {
            val codePoint = codePointAt(index)
            // Measures whole code points, so a surrogate pair is never split. With 79 ASCII bytes,
            // a following 2-byte character would make 81 and is dropped, leaving 79.
            val candidate = output.toString() +
                String(Character.toChars(codePoint))
            if (candidate.toByteArray(StandardCharsets.UTF_8).size > maxBytes) break
            output.appendCodePoint(codePoint)
            index += Character.charCount(codePoint)
        }
        // A blank result still yields a non-empty name, which the decoder requires.
        return output.toString().ifBlank { "Android" }
    }

    private companion object

    /**
     * Zero and one attempts both wait 30 seconds, then the delay grows to 5 and 15 minutes and
     * stays at 30 minutes from the fourth attempt on.
     */
    private fun pendingRecoveryDelay(attempts: Int): Long = when (attempts) {
        0, 1 -> 30.seconds.inWholeMilliseconds
        2 -> 5.minutes.inWholeMilliseconds
        3 -> 15.minutes.inWholeMilliseconds
        else -> 30.minutes.inWholeMilliseconds
    }

}
