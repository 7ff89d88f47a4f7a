// Stand-in for the callback, info, option and status types of Google Nearby Connections
// (play-services-nearby is not served here): only the members the app calls. The work is done by
// ConnectionsClient.kt beside this file.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
    open fun onBandwidthChanged(endpointId: String, bandwidthInfo: BandwidthInfo) = Unit
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

/** Both ends of one connection see the same raw authentication token. */
class ConnectionInfo(
    val endpointName: String,
    val endpointInfo: ByteArray,
    val rawAuthenticationToken: ByteArray,
    val isIncomingConnection: Boolean,
)

class ConnectionResolution(val status: Status)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String, val endpointInfo: ByteArray)

class BandwidthInfo(val quality: Int) {
    object Quality {
        const val UNKNOWN = 0
        const val LOW = 1
        const val MEDIUM = 2
        const val HIGH = 3
    }
}

class PayloadTransferUpdate(
    val payloadId: Long,
    val status: Int,
    val totalBytes: Long,
    val bytesTransferred: Long,
) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val IN_PROGRESS = 3
        const val CANCELED = 4
    }
}

class Strategy private constructor(private val name: String) {
    override fun toString() = name

    /**
     * Only P2P_CLUSTER exists in this stub, while the library also offers P2P_STAR and
     * P2P_POINT_TO_POINT.
     */
    companion object {
        @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

/**
 * Only BALANCED is defined here, while the library also has DISRUPTIVE and NON_DISRUPTIVE.
 */
object ConnectionType {
    const val BALANCED = 0
}

class AdvertisingOptions private constructor(val strategy: Strategy, val connectionType: Int) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        private var connectionType = ConnectionType.BALANCED
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun setConnectionType(connectionType: Int) = apply { this.connectionType = connectionType }
        fun build() = AdvertisingOptions(strategy, connectionType)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}

class ConnectionOptions private constructor(val connectionType: Int) {
    class Builder {
        private var connectionType = ConnectionType.BALANCED
        fun setConnectionType(connectionType: Int) = apply { this.connectionType = connectionType }
        fun build() = ConnectionOptions(connectionType)
    }
}

/**
 * This stub defines eight codes, while the library has more, such as
 * STATUS_NOT_CONNECTED_TO_ENDPOINT, so getStatusCodeString here names only these eight and gives
 * the unknown text for any other code.
 */
object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ERROR = 13
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
    const val STATUS_CONNECTION_REJECTED = 8004
    const val STATUS_ENDPOINT_UNKNOWN = 8011
    const val STATUS_ENDPOINT_IO_ERROR = 8012

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String = when (statusCode) {
        STATUS_OK -> "STATUS_OK"
        STATUS_ERROR -> "STATUS_ERROR"
        STATUS_ALREADY_ADVERTISING -> "STATUS_ALREADY_ADVERTISING"
        STATUS_ALREADY_DISCOVERING -> "STATUS_ALREADY_DISCOVERING"
        STATUS_ALREADY_CONNECTED_TO_ENDPOINT -> "STATUS_ALREADY_CONNECTED_TO_ENDPOINT"
        STATUS_CONNECTION_REJECTED -> "STATUS_CONNECTION_REJECTED"
        STATUS_ENDPOINT_UNKNOWN -> "STATUS_ENDPOINT_UNKNOWN"
        STATUS_ENDPOINT_IO_ERROR -> "STATUS_ENDPOINT_IO_ERROR"
        else -> "unknown status code: $statusCode"
    }
}
