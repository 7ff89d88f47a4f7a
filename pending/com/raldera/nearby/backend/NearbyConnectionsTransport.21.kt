package com.raldera.nearby.backend

import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport

class NearbyConnectionsTransport : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    /**
     * Keys are equal only when endpoint, epoch and message id all match.
     */
    private data class PhotoKey(
        val endpointId: String,
        val endpointEpoch: Long,
        val messageId: String
    )
}
