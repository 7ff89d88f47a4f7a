// Stand-in for Google Nearby Connections' ConnectionsClient (play-services-nearby is not served here
// and the radio is a device). It carries advertising, discovery (found / lost), connection requests
// with an authentication token, accept / reject, disconnects, and BYTES, FILE and STREAM payloads
// with transfer updates between app processes on this machine over loopback:
// - the "air" is a directory (system property nearby.air, default <tmp>/nearby-air). An advertiser
//   keeps a file <endpointId>.ad there naming its radio, service id, loopback port and endpoint
//   info, touched every 250 ms; a discoverer reads the directory; a file left untouched for 3 s is
//   gone (its process ended).
// - this device's radio name is the system property nearby.radio (default: a random name).
// - <air>/range, when it lists pairs ("A B", one pair a line), says which radios are in range of
//   each other; radios never listed together don't see each other, and a link whose pair leaves the
//   list drops. With no such file every radio is in range of every other.
// Callbacks and task listeners run on the main looper, as Nearby's do; the tasks are the real
// play-services-tasks ones.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ConnectionsClient internal constructor(
    private val context: Context,
    private val air: File,
    private val radio: String,
) {
    private val endpointId = (1..4).map { Alphabet.random() }.joinToString("")
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val links = ConcurrentHashMap<String, Link>()
    private val receivedFiles = File(context.cacheDir, "nearby-payloads")
    private var advertising: Advertising? = null
    private var discovery: Discovery? = null
    @Volatile private var closed = false

    private class Advertising(val info: ByteArray, val serviceId: String, val callback: ConnectionLifecycleCallback)

    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback) {
        val found = HashMap<String, String>()
    }

    private class Ad(val endpointId: String, val radio: String, val serviceId: String, val port: Int, val info: String)

    init {
        air.mkdirs()
        thread(isDaemon = true, name = "nearby-accept-$radio") { acceptLoop() }
        thread(isDaemon = true, name = "nearby-air-$radio") { airLoop() }
    }

    internal fun matches(context: Context, air: File, radio: String) =
        !closed && this.context === context && this.air == air && this.radio == radio

    internal fun shutdown() {
        closed = true
        stopAdvertising()
        stopDiscovery()
        stopAllEndpoints()
        runCatching { server.close() }
    }

    /**
     * The options argument is never read here, so the strategy and connection type change nothing.
     * In Nearby, the strategy decides which endpoints can find and connect to each other.
     */
    @Synchronized
    fun startAdvertising(
        endpointInfo: ByteArray,
        serviceId: String,
        callback: ConnectionLifecycleCallback,
        options: AdvertisingOptions,
    ): Task<Void> {
        if (advertising != null) return failure(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        advertising = Advertising(endpointInfo.copyOf(), serviceId, callback).also(::writeAd)
        return success()
    }

    @Synchronized
    fun stopAdvertising() {
        advertising = null
        adFile(endpointId).delete()
    }

    /**
     * The options are ignored here too, so a discoverer sees any advertiser of the same service id
     * in range, whatever strategy either one passed. Nearby would keep endpoints with different
     * strategies apart.
     */
    @Synchronized
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        if (discovery != null) return failure(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        discovery = Discovery(serviceId, callback)
        return success()
    }

    @Synchronized
    fun stopDiscovery() {
        discovery = null
    }

    /**
     * The ConnectionOptions argument is not read by this stub, unlike Nearby, which uses its
     * connection type for the link it sets up.
     */
    fun requestConnection(
        endpointInfo: ByteArray,
        endpointId: String,
        callback: ConnectionLifecycleCallback,
        options: ConnectionOptions,
    ): Task<Void> {
        if (links.containsKey(endpointId)) return failure(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        val ad = readAd(adFile(endpointId))?.takeIf { inRange(it.radio) }
            ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        val result = TaskCompletionSource<Void>()
        thread(isDaemon = true, name = "nearby-request-$radio") {
            var socket: Socket? = null
            try {
                socket = Socket(InetAddress.getLoopbackAddress(), ad.port)
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                val token = ByteArray(TokenBytes).also(SecureRandom()::nextBytes)
                val link = Link(socket, input, endpointId, ad.radio, callback)
                link.write(Request) {
                    writeUTF(this@ConnectionsClient.endpointId)
                    writeUTF(radio)
                    writeBlock(endpointInfo)
                    writeBlock(token)
                }
                // The advertiser answers with its endpoint info, or closes the socket to refuse.
                check(input.readByte().toInt() == RequestTaken)
                val remoteInfo = input.readBlock()
                check(links.putIfAbsent(endpointId, link) == null)
                result.setResult(null)
                post { callback.onConnectionInitiated(endpointId, ConnectionInfo("", remoteInfo, token, false)) }
                link.readLoop()
            } catch (error: Exception) {
                runCatching { socket?.close() }
                result.trySetException(ApiException(Status(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)))
            }
        }
        return result.task
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val link = links[endpointId] ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        link.payloads = payloadCallback
        return decide(link, true)
    }

    fun rejectConnection(endpointId: String): Task<Void> {
        val link = links[endpointId] ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        return decide(link, false)
    }

    private fun decide(link: Link, accept: Boolean): Task<Void> = try {
        link.write(Decision) { writeBoolean(accept) }
        link.decide(local = accept)
        success()
    } catch (error: IOException) {
        link.end(sayGoodbye = false)
        failure(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR)
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = links[endpointId]?.takeIf { it.connected }
            ?: return failure(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN)
        return try {
            link.send(payload)
            success()
        } catch (error: IOException) {
            link.end(sayGoodbye = false)
            failure(ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR)
        }
    }

    fun cancelPayload(payloadId: Long): Task<Void> {
        links.values.forEach { it.cancel(payloadId) }
        return success()
    }

    fun disconnectFromEndpoint(endpointId: String) {
        links[endpointId]?.end(sayGoodbye = true)
    }

    /**
     * Only the links end here. Nearby's stopAllEndpoints also stops advertising and discovery.
     */
    fun stopAllEndpoints() {
        links.values.forEach { it.end(sayGoodbye = true) }
    }

    private fun acceptLoop() {
        while (!closed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: continue
            thread(isDaemon = true, name = "nearby-link-$radio") {
                runCatching { answer(socket) }.onFailure { runCatching { socket.close() } }
            }
        }
    }

    /** The advertiser's side of a connection request. */
    private fun answer(socket: Socket) {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        check(input.readByte().toInt() == Request)
        val remoteId = input.readUTF()
        val remoteRadio = input.readUTF()
        val remoteInfo = input.readBlock()
        val token = input.readBlock()
        val ad = synchronized(this) { advertising }
        check(ad != null && inRange(remoteRadio))
        val link = Link(socket, input, remoteId, remoteRadio, ad.callback)
        check(links.putIfAbsent(remoteId, link) == null)
        link.write(RequestTaken) { writeBlock(ad.info) }
        post { ad.callback.onConnectionInitiated(remoteId, ConnectionInfo("", remoteInfo, token, true)) }
        link.readLoop()
    }

    private fun airLoop() {
        while (!closed) {
            runCatching {
                synchronized(this) {
                    advertising?.let { if (!adFile(endpointId).setLastModified(System.currentTimeMillis())) writeAd(it) }
                    discovery?.let(::scan)
                }
                links.values.filter { !inRange(it.remoteRadio) }.forEach { it.end(sayGoodbye = true) }
            }
            Thread.sleep(AirTickMillis)
        }
    }

    /** Reports endpoints that came into sight, changed their info, or went out of sight. */
    private fun scan(discovery: Discovery) {
        val now = System.currentTimeMillis()
        val visible = air.listFiles { file -> file.name.endsWith(".ad") }.orEmpty()
            .filter { now - it.lastModified() < AdLifetimeMillis }
            .mapNotNull(::readAd)
            .filter { it.endpointId != endpointId && it.serviceId == discovery.serviceId && inRange(it.radio) }
            .associateBy { it.endpointId }
        val callback = discovery.callback
        discovery.found.keys.filter { visible[it]?.info != discovery.found[it] }.forEach { lost ->
            discovery.found.remove(lost)
            post { callback.onEndpointLost(lost) }
        }
        visible.values.filter { it.endpointId !in discovery.found }.forEach { ad ->
            discovery.found[ad.endpointId] = ad.info
            val info = DiscoveredEndpointInfo(ad.serviceId, "", Base64.getDecoder().decode(ad.info))
            post { callback.onEndpointFound(ad.endpointId, info) }
        }
    }

    private fun adFile(endpointId: String) = File(air, "$endpointId.ad")

    private fun writeAd(ad: Advertising) {
        val temporary = File(air, "$endpointId.tmp")
        temporary.writeText(
            listOf(radio, ad.serviceId, server.localPort, Base64.getEncoder().encodeToString(ad.info)).joinToString("\n")
        )
        Files.move(temporary.toPath(), adFile(endpointId).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun readAd(file: File): Ad? = runCatching {
        check(System.currentTimeMillis() - file.lastModified() < AdLifetimeMillis)
        val (radio, serviceId, port, info) = file.readLines()
        Ad(file.name.removeSuffix(".ad"), radio, serviceId, port.toInt(), info)
    }.getOrNull()

    private fun inRange(other: String): Boolean {
        val pairs = runCatching { File(air, "range").readLines() }.getOrDefault(emptyList())
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.size == 2 }
        return pairs.isEmpty() || other == radio ||
            pairs.any { (a, b) -> (a == radio && b == other) || (a == other && b == radio) }
    }

    /** One connection to a remote endpoint, from the request on. */
    private inner class Link(
        private val socket: Socket,
        private val input: DataInputStream,
        private val remoteId: String,
        val remoteRadio: String,
        private val lifecycle: ConnectionLifecycleCallback,
    ) {
        private val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        private val ended = AtomicBoolean()
        private val sending = ConcurrentHashMap<Long, Payload>()
        private val receiving = ConcurrentHashMap<Long, Incoming>()
        private var localAccepted: Boolean? = null
        private var remoteAccepted: Boolean? = null
        private var resolved = false
        @Volatile var payloads: PayloadCallback? = null
        @Volatile var connected = false

        fun write(type: Int, body: DataOutputStream.() -> Unit = {}) = synchronized(output) {
            output.writeByte(type)
            output.body()
            output.flush()
        }

        /** The connection resolves once both ends have decided; it stands only if both accepted. */
        @Synchronized
        fun decide(local: Boolean? = null, remote: Boolean? = null) {
            local?.let { localAccepted = it }
            remote?.let { remoteAccepted = it }
            val localDecision = localAccepted ?: return
            val remoteDecision = remoteAccepted ?: return
            if (resolved) return
            resolved = true
            if (localDecision && remoteDecision) {
                connected = true
                post {
                    lifecycle.onConnectionResult(remoteId, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK)))
                    lifecycle.onBandwidthChanged(remoteId, BandwidthInfo(BandwidthInfo.Quality.HIGH))
                }
            } else {
                post {
                    lifecycle.onConnectionResult(remoteId, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)))
                }
                end(sayGoodbye = false)
            }
        }

        fun end(sayGoodbye: Boolean) {
            if (!ended.compareAndSet(false, true)) return
            links.remove(remoteId, this)
            if (sayGoodbye) runCatching { write(Disconnect) }
            runCatching { socket.close() }
            val failed = sending.keys + receiving.keys
            sending.clear()
            receiving.values.forEach { it.abort() }
            receiving.clear()
            val unresolved = synchronized(this) { !resolved.also { resolved = true } }
            post {
                failed.forEach { update(it, PayloadTransferUpdate.Status.FAILURE, 0L, 0L) }
                if (connected) {
                    lifecycle.onDisconnected(remoteId)
                } else if (unresolved) {
                    val status = if (localAccepted == false || remoteAccepted == false) {
                        ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED
                    } else {
                        ConnectionsStatusCodes.STATUS_ENDPOINT_IO_ERROR
                    }
                    lifecycle.onConnectionResult(remoteId, ConnectionResolution(Status(status)))
                }
            }
        }

        fun send(payload: Payload) {
            when (payload.type) {
                // BYTES payloads go out whatever their size here, while Nearby limits them to
                // ConnectionsClient.MAX_BYTES_DATA_SIZE.
                Payload.Type.BYTES -> {
                    val bytes = payload.asBytes() ?: ByteArray(0)
                    write(Bytes) {
                        writeLong(payload.id)
                        writeBlock(bytes)
                    }
                    post { update(payload.id, PayloadTransferUpdate.Status.SUCCESS, bytes.size.toLong(), bytes.size.toLong()) }
                }
                Payload.Type.FILE -> {
                    val file = checkNotNull(payload.asFile())
                    sending[payload.id] = payload
                    write(FileStart) {
                        writeLong(payload.id)
                        writeLong(file.size)
                    }
                    pump(payload, file.size) { FileInputStream(file.javaFile) }
                }
                else -> {
                    sending[payload.id] = payload
                    write(StreamStart) { writeLong(payload.id) }
                    pump(payload, -1L) { checkNotNull(payload.asStream()).asInputStream() }
                }
            }
        }

        /** Sends a FILE or STREAM payload in chunks until it ends, is cancelled or the link drops. */
        private fun pump(payload: Payload, totalBytes: Long, open: () -> InputStream) {
            thread(isDaemon = true, name = "nearby-send-$radio") {
                var sent = 0L
                try {
                    open().use { source ->
                        val buffer = ByteArray(ChunkBytes)
                        while (sending[payload.id] === payload) {
                            val read = source.read(buffer)
                            if (read < 0) break
                            write(Chunk) {
                                writeLong(payload.id)
                                writeInt(read)
                                write(buffer, 0, read)
                            }
                            sent += read
                            val progress = sent
                            post { update(payload.id, PayloadTransferUpdate.Status.IN_PROGRESS, totalBytes.coerceAtLeast(progress), progress) }
                        }
                    }
                    if (sending.remove(payload.id, payload)) {
                        write(End) { writeLong(payload.id) }
                        post { update(payload.id, PayloadTransferUpdate.Status.SUCCESS, totalBytes.coerceAtLeast(sent), sent) }
                    }
                } catch (error: IOException) {
                    if (sending.remove(payload.id, payload)) {
                        runCatching { write(Cancel) { writeLong(payload.id) } }
                        post { update(payload.id, PayloadTransferUpdate.Status.FAILURE, totalBytes.coerceAtLeast(sent), sent) }
                    }
                }
            }
        }

        fun cancel(payloadId: Long) {
            val outgoing = sending.remove(payloadId)
            val incoming = receiving.remove(payloadId)
            if (outgoing == null && incoming == null) return
            incoming?.abort()
            runCatching { write(Cancel) { writeLong(payloadId) } }
            post { update(payloadId, PayloadTransferUpdate.Status.CANCELED, incoming?.total ?: 0L, incoming?.received ?: 0L) }
        }

        private fun update(payloadId: Long, status: Int, totalBytes: Long, bytesTransferred: Long) {
            payloads?.onPayloadTransferUpdate(remoteId, PayloadTransferUpdate(payloadId, status, totalBytes, bytesTransferred))
        }

        fun readLoop() {
            try {
                while (!ended.get()) {
                    when (input.readByte().toInt()) {
                        Decision -> decide(remote = input.readBoolean())
                        Bytes -> {
                            val id = input.readLong()
                            val bytes = input.readBlock()
                            post {
                                payloads?.onPayloadReceived(remoteId, Payload(id, Payload.Type.BYTES, bytes = bytes))
                                update(id, PayloadTransferUpdate.Status.SUCCESS, bytes.size.toLong(), bytes.size.toLong())
                            }
                        }
                        FileStart -> {
                            val id = input.readLong()
                            val size = input.readLong()
                            receivedFiles.mkdirs()
                            val target = File.createTempFile("payload-", ".bin", receivedFiles)
                            val payload = Payload(id, Payload.Type.FILE, file = Payload.File(target, size, received = true))
                            receiving[id] = Incoming(FileOutputStream(target), size)
                            post { payloads?.onPayloadReceived(remoteId, payload) }
                        }
                        StreamStart -> {
                            val id = input.readLong()
                            val pipe = ChunkInputStream()
                            receiving[id] = Incoming(pipe.sink, -1L)
                            post { payloads?.onPayloadReceived(remoteId, Payload(id, Payload.Type.STREAM, stream = Payload.Stream(pipe))) }
                        }
                        Chunk -> {
                            val id = input.readLong()
                            val bytes = input.readBlock()
                            val incoming = receiving[id] ?: continue
                            if (!incoming.write(bytes)) continue
                            val received = incoming.received
                            post { update(id, PayloadTransferUpdate.Status.IN_PROGRESS, incoming.total.coerceAtLeast(received), received) }
                        }
                        End -> {
                            val id = input.readLong()
                            val incoming = receiving.remove(id) ?: continue
                            incoming.finish()
                            post { update(id, PayloadTransferUpdate.Status.SUCCESS, incoming.total.coerceAtLeast(incoming.received), incoming.received) }
                        }
                        Cancel -> {
                            val id = input.readLong()
                            val incoming = receiving.remove(id)
                            val outgoing = sending.remove(id)
                            incoming?.abort()
                            if (incoming != null || outgoing != null) {
                                post { update(id, PayloadTransferUpdate.Status.CANCELED, incoming?.total ?: 0L, incoming?.received ?: 0L) }
                            }
                        }
                        Disconnect -> break
                    }
                }
            } catch (error: Exception) {
                // The other end went away: the link ends below.
            }
            end(sayGoodbye = false)
        }
    }

    /** An incoming FILE or STREAM payload; its bytes go to a file or to the stream's reader. */
    private class Incoming(private val sink: OutputStream, val total: Long) {
        @Volatile var received = 0L

        fun write(bytes: ByteArray): Boolean = runCatching {
            sink.write(bytes)
            received += bytes.size
        }.isSuccess

        fun finish() {
            runCatching { sink.close() }
        }

        fun abort() = finish()
    }

    /** What a receiver reads of an incoming STREAM: chunks as they arrive, then the end. */
    private class ChunkInputStream : InputStream() {
        private val chunks = LinkedBlockingQueue<ByteArray>()
        private var current = ByteArray(0)
        private var position = 0
        @Volatile private var ended = false

        val sink = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                if (ended) throw IOException("stream closed")
                chunks.put(b.copyOfRange(off, off + len))
            }

            override fun close() {
                chunks.put(ByteArray(0))
            }
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (position >= current.size) {
                if (ended) return -1
                current = chunks.take()
                position = 0
                if (current.isEmpty()) {
                    ended = true
                    return -1
                }
            }
            val count = minOf(len, current.size - position)
            System.arraycopy(current, position, b, off, count)
            position += count
            return count
        }

        override fun close() {
            ended = true
            chunks.put(ByteArray(0))
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private const val Request = 1
        private const val RequestTaken = 2
        private const val Decision = 3
        private const val Bytes = 4
        private const val FileStart = 5
        private const val StreamStart = 6
        private const val Chunk = 7
        private const val End = 8
        private const val Cancel = 9
        private const val Disconnect = 10
        private const val TokenBytes = 16
        private const val ChunkBytes = 65536
        private const val AirTickMillis = 250L
        private const val AdLifetimeMillis = 3000L
        private const val Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

        internal val defaultRadioName = "radio-" + (1..6).map { Alphabet.random() }.joinToString("")

        private fun success(): Task<Void> = Tasks.forResult(null)

        private fun failure(statusCode: Int): Task<Void> = Tasks.forException(ApiException(Status(statusCode)))

        private fun DataOutputStream.writeBlock(bytes: ByteArray) {
            writeInt(bytes.size)
            write(bytes)
        }

        private fun DataInputStream.readBlock(): ByteArray = ByteArray(readInt()).also(::readFully)
    }
}
