package com.raldera.nearby.backend

import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import kotlinx.coroutines.launch

/**
 * Bound to one endpoint and the lifecycle epoch it was created under. Anything from another
 * endpoint or a superseded epoch is refused.
 */
private class NearbyPayloadCallback(
    private val expectedEndpointId: String,
    private val transport: NearbyConnectionsTransport,
    private val endpointEpoch: Long
) : PayloadCallback() {

    override fun onPayloadReceived(endpointId: String, payload: Payload) {
        // A stale or foreign payload is cancelled and closed so it holds no transfer or resources.
        // A failing cancelPayload is ignored.
        if (
            endpointId != expectedEndpointId ||
            !transport.endpointLifecycles.isCurrent(endpointId, endpointEpoch)
        ) {
            runCatching { transport.client.cancelPayload(payload.id) }
            payload.close()
            return
        }
        when (payload.type) {
            Payload.Type.BYTES -> {
                // A bytes payload with no content is dropped without notice.
                val bytes = payload.asBytes() ?: return
                // Delivery runs on the transport scope, off the callback thread.
                transport.scope.launch {
                    deliverBytesPayload(transport, endpointId, endpointEpoch, bytes)
                }
            }

            Payload.Type.FILE -> transport.receiveFilePayload(endpointId, endpointEpoch, payload)
            Payload.Type.STREAM -> transport.receiveCallStream(endpointId, endpointEpoch, payload)
            else -> {
                // Unsupported payload kinds are rejected
                runCatching { transport.client.cancelPayload(payload.id) }
                payload.close()
            }
        }
    }

    override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
        // Progress for a stale epoch is ignored so it cannot touch the current link's state.
        if (
            endpointId == expectedEndpointId &&
            transport.endpointLifecycles.isCurrent(endpointId, endpointEpoch)
        ) {
            transport.handlePayloadTransferUpdate(endpointId, endpointEpoch, update)
        }
    }
}
