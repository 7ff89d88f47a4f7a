// Stand-in for the internet relay server, which can't be had here: the HTTPS and WebSocket plumbing
// of the loopback relay (a self-signed certificate made at start, HTTP/1.1 requests, RFC 6455
// frames). Not app code; see RelayServer.kt and the README's "Internet relay" section.
package com.raldera.nearby.relayserver

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A key pair and a self-signed certificate for localhost, 127.0.0.1 and ::1, made at start. */
class RelayTls private constructor(val certificate: X509Certificate, val sslContext: SSLContext) {
    /** Writes a PKCS#12 trust store holding the certificate (password [TRUST_STORE_PASSWORD]). */
    fun writeTrustStore(file: File) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("offgrid-relay", certificate)
        file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "offgrid-relay"

        fun create(): RelayTls {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            val algorithm = der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 4, 3, 2)))
            val name = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(0x55, 4, 3)), der(0x0c, "localhost".toByteArray()))))
            val now = System.currentTimeMillis()
            val validity = der(0x30, utcTime(now - 3_600_000L), utcTime(now + 30L * 86_400_000L))
            val altNames = der(
                0x30,
                der(0x82, "localhost".toByteArray()),
                der(0x87, byteArrayOf(127, 0, 0, 1)),
                der(0x87, ByteArray(15) + byteArrayOf(1)),
            )
            val extensions = der(0xa3, der(0x30, der(0x30, der(0x06, byteArrayOf(0x55, 0x1d, 0x11)), der(0x04, altNames))))
            val serial = der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray())
            val tbs = der(0x30, der(0xa0, der(0x02, byteArrayOf(2))), serial, algorithm, name, validity, name, keys.public.encoded, extensions)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keys.private)
                update(tbs)
                sign()
            }
            val encoded = der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0) + signature))
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(encoded.inputStream()) as X509Certificate
            val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            val password = TRUST_STORE_PASSWORD.toCharArray()
            keyStore.setKeyEntry("relay", keys.private, password, arrayOf(certificate))
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, SecureRandom()) }
            return RelayTls(certificate, context)
        }

        private fun utcTime(millis: Long): ByteArray {
            val format = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            return der(0x17, format.format(Date(millis)).toByteArray())
        }

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val content = parts.fold(ByteArray(0)) { all, part -> all + part }
            val length = when {
                content.size < 0x80 -> byteArrayOf(content.size.toByte())
                content.size < 0x100 -> byteArrayOf(0x81.toByte(), content.size.toByte())
                else -> byteArrayOf(0x82.toByte(), (content.size shr 8).toByte(), content.size.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + content
        }
    }
}

class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}

class HttpResponse(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

class HttpStatusException(val status: Int, message: String) : Exception(message)

internal object Http1 {
    const val MAX_BODY_BYTES = 16 * 1024 * 1024

    /** Reads one request; null at a clean end of the connection. */
    fun readRequest(input: InputStream): HttpRequest? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(' ')
        if (parts.size != 3) throw HttpStatusException(400, "Malformed request line")
        val headers = linkedMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: throw EOFException()
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon <= 0) throw HttpStatusException(400, "Malformed header")
            headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // A request with any Transfer-Encoding header, chunked included, is refused with 411 here,
        // though HTTP/1.1 lets a body be sent that way in place of Content-Length.
        if (headers["transfer-encoding"] != null) throw HttpStatusException(411, "Content-Length required")
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        if (length !in 0..MAX_BODY_BYTES) throw HttpStatusException(413, "Body too large")
        val body = input.readNBytes(length)
        if (body.size != length) throw EOFException()
        val target = parts[1]
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        return HttpRequest(parts[0], path, query, headers, body)
    }

    fun writeResponse(output: OutputStream, response: HttpResponse, close: Boolean) {
        val head = StringBuilder("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n")
        response.headers.forEach { (name, value) -> head.append("$name: $value\r\n") }
        head.append("Content-Type: ${response.contentType}\r\n")
        head.append("Content-Length: ${response.body.size}\r\n")
        if (close) head.append("Connection: close\r\n")
        head.append("\r\n")
        output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        output.write(response.body)
        output.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next == -1) return if (line.size() == 0) null else throw EOFException()
            if (next == '\n'.code) break
            if (next != '\r'.code) line.write(next)
            if (line.size() > 16_384) throw HttpStatusException(431, "Header line too long")
        }
        return line.toString(Charsets.ISO_8859_1)
    }

    private fun decode(value: String) = java.net.URLDecoder.decode(value, Charsets.UTF_8)

    private fun reason(status: Int) = when (status) {
        101 -> "Switching Protocols"
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        409 -> "Conflict"
        413 -> "Payload Too Large"
        425 -> "Too Early"
        429 -> "Too Many Requests"
        else -> "Status"
    }
}

/** The server side of one WebSocket: unmasked frames out, masked frames in (RFC 6455). */
class WebSocketPeer(private val input: InputStream, private val output: OutputStream) {
    private val writeLock = Any()

    /** Reads the next binary frame; null when the peer closed. Pings are answered here. */
    fun readBinary(maxBytes: Int): ByteArray? {
        while (true) {
            val first = input.read()
            if (first == -1) return null
            val second = input.read()
            if (second == -1) return null
            val opcode = first and 0x0f
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = readNumber(2)
            if (length == 127L) length = readNumber(8)
            val masked = second and 0x80 != 0
            val mask = if (masked) input.readNBytes(4) else null
            // A frame whose final bit is clear is closed with code 1009 here, the same as an
            // oversized one, whereas RFC 6455 lets one message span continuation frames.
            if (length > maxBytes || first and 0x80 == 0) {
                close(1009, "frame too large")
                return null
            }
            val payload = input.readNBytes(length.toInt())
            if (payload.size.toLong() != length) return null
            mask?.let { key -> payload.indices.forEach { payload[it] = (payload[it].toInt() xor key[it % 4].toInt()).toByte() } }
            when (opcode) {
                0x2 -> return payload
                0x8 -> {
                    close(1000, "")
                    return null
                }
                0x9 -> send(0xA, payload)
                0xA -> Unit
                else -> {
                    close(1003, "binary frames required")
                    return null
                }
            }
        }
    }

    fun sendBinary(payload: ByteArray) = send(0x2, payload)

    fun close(code: Int, reason: String) {
        runCatching { send(0x8, byteArrayOf((code shr 8).toByte(), code.toByte()) + reason.toByteArray()) }
    }

    /**
     * Payloads of 65,536 bytes or more throw IllegalArgumentException here, whereas RFC 6455 would
     * send them with the 8-byte length form.
     */
    private fun send(opcode: Int, payload: ByteArray) = synchronized(writeLock) {
        val header = ByteArrayOutputStream()
        header.write(0x80 or opcode)
        when {
            payload.size < 126 -> header.write(payload.size)
            payload.size < 65_536 -> header.write(byteArrayOf(126, (payload.size shr 8).toByte(), payload.size.toByte()))
            else -> throw IllegalArgumentException("Frame too large")
        }
        output.write(header.toByteArray() + payload)
        output.flush()
    }

    private fun readNumber(bytes: Int): Long {
        var value = 0L
        repeat(bytes) {
            val next = input.read()
            if (next == -1) throw EOFException()
            value = (value shl 8) or next.toLong()
        }
        return value
    }

    companion object {
        fun acceptKey(key: String): String = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.ISO_8859_1)),
        )
    }
}
