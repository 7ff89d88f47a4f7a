// Stand-in for androidx.core.uwb session scopes and their values (see UwbManager.kt): only the
// members the app calls. The controller listens on a loopback port, which is its 2-byte UWB
// address; the controlee connects to the address it was given and names the session, key, channel
// and its own address, which the controller checks against its own parameters. Then both sides
// send their position every reading and compute distance, azimuth and elevation to the other.
package androidx.core.uwb

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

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

internal object LoopbackRadio {
    const val READING_MILLIS = 200L
    private const val SILENCE_MILLIS = 5_000
    private val loopback: InetAddress = InetAddress.getLoopbackAddress()
    private val random = SecureRandom()

    // Static STS (config 1) and provisioned STS (config 4); channels 5 and 9.
    val capabilities = RangingCapabilities(true, true, true, setOf(RangingParameters.CONFIG_UNICAST_DS_TWR, 4), setOf(5, 9), false)

    fun positionFile(): File? = System.getProperty("uwb.position")?.let(::File)

    /** This phone's position: x, y, z in metres and the heading in degrees; null while unreadable. */
    fun position(): DoubleArray? = runCatching {
        val numbers = positionFile()!!.readText().trim().split(Regex("[\\s,]+")).map(String::toDouble)
        doubleArrayOf(numbers[0], numbers[1], numbers.getOrElse(2) { 0.0 }, numbers.getOrElse(3) { 0.0 })
    }.getOrNull()

    fun randomShort(): Int = random.nextInt(0xFFFF) + 1

    fun openPort(): ServerSocket = ServerSocket(0, 4, loopback).apply { soTimeout = 250 }

    fun connect(port: Int): Socket = Socket(loopback, port)

    fun address(value: Int) = UwbAddress(byteArrayOf((value shr 8).toByte(), value.toByte()))

    fun value(address: ByteArray): Int = ((address[0].toInt() and 0xFF) shl 8) or (address[1].toInt() and 0xFF)

    /** What a controlee announces and a controller expects: the agreed session, seen from the controlee. */
    fun hello(parameters: RangingParameters, channel: UwbComplexChannel, controlee: ByteArray) = listOf(
        parameters.uwbConfigType,
        parameters.sessionId,
        parameters.sessionKeyInfo?.joinToString("") { "%02x".format(it) },
        channel.channel,
        channel.preambleIndex,
        value(controlee),
    ).joinToString(" ")

    /** Readings over an open link until either side stops. */
    fun readings(socket: Socket, peer: UwbDevice): Flow<RangingResult> = flow {
        socket.use {
            socket.soTimeout = SILENCE_MILLIS
            val reader = socket.getInputStream().bufferedReader()
            val writer = socket.getOutputStream().bufferedWriter()
            while (true) {
                val own = position()
                writer.write(own?.joinToString(" ") ?: "-")
                writer.newLine()
                writer.flush()
                val line = try {
                    reader.readLine()
                } catch (silent: SocketTimeoutException) {
                    null
                }
                if (line == null) {
                    emit(RangingResult.RangingResultPeerDisconnected(peer, 0))
                    return@flow
                }
                val theirs = line.split(' ').mapNotNull(String::toDoubleOrNull).takeIf { it.size == 4 }
                if (own != null && theirs != null) emit(RangingResult.RangingResultPosition(peer, measure(own, theirs)))
                delay(READING_MILLIS)
            }
        }
    }.flowOn(Dispatchers.IO)

    private fun measure(own: DoubleArray, peer: List<Double>): RangingPosition {
        val dx = peer[0] - own[0]
        val dy = peer[1] - own[1]
        val dz = peer[2] - own[2]
        val horizontal = sqrt(dx * dx + dy * dy)
        // The bearing is clockwise from +y, turned into the phone's frame and kept in -180..180.
        val bearing = Math.toDegrees(atan2(dx, dy)) - own[3]
        val azimuth = ((bearing % 360.0) + 540.0) % 360.0 - 180.0
        val elevation = Math.toDegrees(atan2(dz, horizontal))
        return RangingPosition(
            RangingMeasurement(sqrt(horizontal * horizontal + dz * dz).toFloat()),
            RangingMeasurement(azimuth.toFloat()),
            RangingMeasurement(elevation.toFloat()),
            System.nanoTime(),
        )
    }
}

internal class LoopbackControllerScope(override val rangingCapabilities: RangingCapabilities) : UwbControllerSessionScope {
    override val uwbComplexChannel = UwbComplexChannel(9, 9 + LoopbackRadio.randomShort() % 4)
    // The port is opened when the address is first handed out, so a scope asked only for its
    // capabilities holds none.
    private val server by lazy { LoopbackRadio.openPort() }
    override val localAddress: UwbAddress get() = LoopbackRadio.address(server.localPort)

    override fun prepareSession(parameters: RangingParameters): Flow<RangingResult> {
        val peer = parameters.peerDevices.single()
        val expected = LoopbackRadio.hello(parameters, uwbComplexChannel, peer.address.address)
        return flow {
            val socket = server.use {
                var accepted: Socket? = null
                while (accepted == null) {
                    currentCoroutineContext().ensureActive()
                    val candidate = try {
                        server.accept()
                    } catch (waiting: SocketTimeoutException) {
                        continue
                    }
                    candidate.soTimeout = 2_000
                    val hello = runCatching { candidate.getInputStream().bufferedReader().readLine() }.getOrNull()
                    // A controlee with other parameters never agreed on this session.
                    if (hello == expected) accepted = candidate else candidate.close()
                }
                checkNotNull(accepted)
            }
            socket.getOutputStream().apply { write("ok\n".toByteArray()); flush() }
            LoopbackRadio.readings(socket, peer).collect { emit(it) }
        }.flowOn(Dispatchers.IO)
    }
}

internal class LoopbackControleeScope(override val rangingCapabilities: RangingCapabilities) : UwbControleeSessionScope {
    override val localAddress = LoopbackRadio.address(LoopbackRadio.randomShort())

    override fun prepareSession(parameters: RangingParameters): Flow<RangingResult> {
        val peer = parameters.peerDevices.single()
        val channel = checkNotNull(parameters.complexChannel) { "A controlee needs the controller's channel" }
        val hello = LoopbackRadio.hello(parameters, channel, localAddress.address)
        return flow {
            var socket: Socket? = null
            while (socket == null) {
                currentCoroutineContext().ensureActive()
                socket = runCatching { LoopbackRadio.connect(LoopbackRadio.value(peer.address.address)) }.getOrNull()
                    ?.takeIf { candidate ->
                        candidate.soTimeout = 20_000
                        candidate.getOutputStream().apply { write("$hello\n".toByteArray()); flush() }
                        // The controller answers once it is ranging on this session.
                        val answered = runCatching { readLineRaw(candidate) == "ok" }.getOrDefault(false)
                        if (!answered) candidate.close()
                        answered
                    }
                if (socket == null) delay(LoopbackRadio.READING_MILLIS)
            }
            LoopbackRadio.readings(checkNotNull(socket), peer).collect { emit(it) }
        }.flowOn(Dispatchers.IO)
    }

    // Read byte by byte so that nothing after the line is taken from the socket.
    private fun readLineRaw(socket: Socket): String? {
        val input = socket.getInputStream()
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) return line.toString()
            line.append(byte.toChar())
        }
    }
}
