// Stand-in for androidx.core.uwb session scopes and their values (see UwbManager.kt): only the
// members the app calls.
package androidx.core.uwb

import kotlinx.coroutines.flow.Flow

interface UwbClientSessionScope {
    val rangingCapabilities: RangingCapabilities
    val localAddress: UwbAddress
    fun prepareSession(parameters: RangingParameters): Flow<RangingResult>
}

interface UwbControllerSessionScope : UwbClientSessionScope {
    val uwbComplexChannel: UwbComplexChannel
}

interface UwbControleeSessionScope : UwbClientSessionScope

class RangingCapabilities(
    val isDistanceSupported: Boolean,
    val isAzimuthalAngleSupported: Boolean,
    val isElevationAngleSupported: Boolean,
    val supportedConfigIds: Set<Int>,
    val supportedChannels: Set<Int>,
    val isBackgroundRangingSupported: Boolean,
)

class UwbAddress(val address: ByteArray)

class UwbComplexChannel(val channel: Int, val preambleIndex: Int)

class UwbDevice(val address: UwbAddress) {
    companion object {
        @JvmStatic
        fun createForAddress(address: ByteArray): UwbDevice = UwbDevice(UwbAddress(address))
    }
}

class RangingParameters(
    val uwbConfigType: Int,
    val sessionId: Int,
    val subSessionId: Int,
    val sessionKeyInfo: ByteArray?,
    val subSessionKeyInfo: ByteArray?,
    val complexChannel: UwbComplexChannel?,
    val peerDevices: List<UwbDevice>,
    val updateRateType: Int,
) {
    companion object {
        const val CONFIG_UNICAST_DS_TWR = 1
        const val RANGING_UPDATE_RATE_AUTOMATIC = 1
    }
}

class RangingMeasurement(val value: Float)

class RangingPosition(
    val distance: RangingMeasurement?,
    val azimuth: RangingMeasurement?,
    val elevation: RangingMeasurement?,
    val elapsedRealtimeNanos: Long,
)

sealed class RangingResult {
    abstract val device: UwbDevice

    class RangingResultInitialized(override val device: UwbDevice) : RangingResult()
    class RangingResultPosition(override val device: UwbDevice, val position: RangingPosition) : RangingResult()
    class RangingResultPeerDisconnected(override val device: UwbDevice, val reason: Int) : RangingResult()
    class RangingResultFailure(override val device: UwbDevice, val reason: Int) : RangingResult()
}
