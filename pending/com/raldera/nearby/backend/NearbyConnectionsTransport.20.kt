package com.raldera.nearby.backend

import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.CallStreamHandle
import com.raldera.nearby.call.DirectCallStreamTransport
import kotlinx.coroutines.Job

class NearbyConnectionsTransport : DiagnosticsTransportControl,
    DirectCallStreamTransport,
    CallSignalPath {

    private companion object

    private inner class NearbyCallStreamHandle(
        private val key: PayloadKey,
        private val outgoing: OutgoingCallStream
    ) : CallStreamHandle {
        override val payloadId: Long = key.payloadId

        override fun close() {
            // Closing through the handle is a deliberate stop, so the stream is cancelled without
            // reporting a failure.
            finishOutgoingCallStream(key, outgoing, cancel = true, notifyFailure = false)
        }
    }

    internal data class AdvertisedPeer(
        val deviceId: String,
        val displayName: String
    )

    internal data class AuthenticatedSession(
        val endpointId: String,
        val endpointEpoch: Long,
        val linkGeneration: Long,
        val profile: LocalProfile,
        val incoming: Boolean
    )

    internal data class ActiveMeshForward(
        val record: MeshPacketRecord,
        val session: AuthenticatedSession,
        @Volatile var timeout: Job? = null
    )

    /**
     * Equality covers both fields, so the same endpoint id with a different epoch is a distinct
     * key.
     */
    private data class EndpointEpochKey(val endpointId: String, val endpointEpoch: Long)

    private data class IncomingMeshBinding(
        val binding: MeshFileTransferBinding,
        val packetKey: MeshPacketKey,
        val linkPeerId: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    private data class IncomingPhotoMetadata(
        val envelope: WireEnvelope,
        val spec: PhotoSpec,
        val createdAt: Long = System.currentTimeMillis()
    )

    private data class IncomingPhotoBinding(
        val envelope: WireEnvelope,
        val binding: PhotoTransferBinding,
        val createdAt: Long = System.currentTimeMillis()
    )

    private enum class DeadlineDispatchResult {
        Issued,
        Rejected,
        Failed
    }

    private enum class ConnectionFailurePhase {
        Negotiating,
        Authenticating,
        Authenticated
    }

}
