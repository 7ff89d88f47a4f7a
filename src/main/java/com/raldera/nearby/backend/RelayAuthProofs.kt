/*
 * Builds relay authentication material from the identity held by IdentityManager: an EC public
 * JWK, a signature over a length-prefixed binary challenge payload, and a compact DPoP JWT.
 * dpopProof puts getPublicJwk in its header and signs through identityManager.sign, whose
 * base64url DER ECDSA output derToJose turns into the fixed 64-byte R||S form used by ES256. The
 * injected clock supplies the issued-at time, so tests can pin it. Nothing is cached between
 * calls.
 */
package com.raldera.nearby.backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.util.UUID
import org.json.JSONObject

/**
 * Produces the signed relay authentication material.
 *
 * It provides a public JWK, a signature over the relay's challenge data, and a fresh ES256 DPoP
 * proof bound to each HTTP method and URL.
 */
class RelayAuthProofs(
    private val identityManager: IdentityManager,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    fun getPublicJwk(): JSONObject {
        // The cast throws if the stored key is not EC; each coordinate is padded or trimmed to
        // exactly 32 bytes, because P-256 JWK coordinates have a fixed length.
        val publicKey = IdentityManager.decodePublicKey(identityManager.profile.publicKey) as ECPublicKey
        return JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", IdentityManager.encodeBase64Url(publicKey.w.affineX.unsignedFixed(COORDINATE_BYTES)))
            .put("y", IdentityManager.encodeBase64Url(publicKey.w.affineY.unsignedFixed(COORDINATE_BYTES)))
    }

    fun challengeSignature(
        challengeId: String,
        nonceBase64Url: String,
        publicBaseUrl: String,
    ): String {
        val nonce = IdentityManager.decodeBase64Url(nonceBase64Url)
        // A nonce that does not decode to exactly 32 bytes fails here, before anything is signed.
        require(nonce.size == 32) { "Invalid relay challenge nonce" }
        val baseUrl = normalizedBaseUrl(publicBaseUrl)
        val payload = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.write(AUTH_DOMAIN)
                // DataOutputStream.writeInt writes a 4-byte big-endian length before each field,
                // so bytes cannot move between fields; e.g. challengeId "ab" becomes 00 00 00 02
                // 61 62.
                output.writeLengthPrefixed(challengeId.toByteArray(StandardCharsets.UTF_8))
                output.writeLengthPrefixed(nonce)
                output.writeLengthPrefixed(identityManager.profile.deviceId.toByteArray(StandardCharsets.UTF_8))
                output.writeLengthPrefixed(baseUrl.toByteArray(StandardCharsets.UTF_8))
            }
        }.toByteArray()
        return identityManager.sign(payload)
    }

    fun dpopProof(method: String, htu: String, accessToken: String): String {
        val header = JSONObject()
            .put("typ", "dpop+jwt")
            .put("alg", "ES256")
            .put("jwk", getPublicJwk())
        // ath is the base64url SHA-256 of the access token's ASCII bytes, which ties the proof to
        // that token.
        val payload = JSONObject()
            .put("htm", method.uppercase())
            .put("htu", htu)
            .put("iat", clock() / 1000L)
            .put("jti", UUID.randomUUID().toString())
            .put(
                "ath",
                IdentityManager.encodeBase64Url(
                    MessageDigest.getInstance("SHA-256").digest(accessToken.toByteArray(StandardCharsets.US_ASCII)),
                ),
            )
        val encodedHeader = IdentityManager.encodeBase64Url(header.toString().toByteArray(StandardCharsets.UTF_8))
        val encodedPayload = IdentityManager.encodeBase64Url(payload.toString().toByteArray(StandardCharsets.UTF_8))
        // The JWS signing input is the ASCII text "header.payload", built from the two base64url
        // parts.
        val signingInput = "$encodedHeader.$encodedPayload".toByteArray(StandardCharsets.US_ASCII)
        val signature = derToJose(
            IdentityManager.decodeBase64Url(identityManager.sign(signingInput)),
        )
        return "$encodedHeader.$encodedPayload.${IdentityManager.encodeBase64Url(signature)}"
    }

    private fun derToJose(der: ByteArray): ByteArray {
        require(der.getOrNull(0) == 0x30.toByte()) { "Invalid ECDSA signature" }
        val (sequenceLength, afterSequenceLength) = der.readDerLength(1)
        // The SEQUENCE length must cover every remaining byte exactly, so trailing bytes are
        // rejected.
        require(sequenceLength == der.size - afterSequenceLength) { "Invalid ECDSA signature length" }
        var offset = afterSequenceLength
        require(der.getOrNull(offset++) == 0x02.toByte()) { "Invalid ECDSA R value" }
        val (rLength, rOffset) = der.readDerLength(offset)
        // 33 bytes allows the leading 0x00 sign byte DER adds when a 32-byte value has its high
        // bit set.
        require(rLength in 1..33 && rOffset + rLength <= der.size)
        val r = der.copyOfRange(rOffset, rOffset + rLength)
        offset = rOffset + rLength
        require(der.getOrNull(offset++) == 0x02.toByte()) { "Invalid ECDSA S value" }
        val (sLength, sOffset) = der.readDerLength(offset)
        // S must end exactly at the end of the array.
        require(sLength in 1..33 && sOffset + sLength == der.size)
        val s = der.copyOfRange(sOffset, sOffset + sLength)
        // Both halves come out at 32 bytes: a 33-byte R starting with 00 loses that byte, and a
        // 31-byte S gets one zero in front, giving 64 bytes in all.
        return r.unsignedComponent() + s.unsignedComponent()
    }

    private fun ByteArray.readDerLength(start: Int): Pair<Int, Int> {
        var offset = start
        val first = getOrNull(offset++) ?: throw IllegalArgumentException("Truncated DER length")
        val firstValue = first.toInt() and 0xFF
        // Short form: when the high bit is clear, the byte is the length, e.g. 0x44 gives 68.
        if (firstValue and 0x80 == 0) return firstValue to offset
        // Long form: the low 7 bits count the length bytes that follow, e.g. 0x81 0x88 gives 136;
        // only 1 or 2 such bytes are accepted.
        val bytes = firstValue and 0x7F
        require(bytes in 1..2 && offset + bytes <= size)
        var value = 0
        repeat(bytes) {
            value = (value shl 8) or (this[offset++].toInt() and 0xFF)
        }
        return value to offset
    }

    private fun ByteArray.unsignedComponent(): ByteArray {
        // Removes every leading zero, then pads on the left back to 32 bytes.
        val unsigned = dropWhile { it == 0.toByte() }.toByteArray()
        require(unsigned.size <= COORDINATE_BYTES) { "ECDSA component is too large" }
        return ByteArray(COORDINATE_BYTES - unsigned.size) + unsigned
    }

    private fun BigInteger.unsignedFixed(size: Int): ByteArray {
        // BigInteger.toByteArray is two's complement and can return 33 bytes with a leading 0x00
        // sign byte; that byte is dropped only when the array is too long.
        val raw = toByteArray().let { value ->
            if (value.size > size && value.first() == 0.toByte()) value.copyOfRange(1, value.size) else value
        }
        require(raw.size <= size)
        return ByteArray(size - raw.size) + raw
    }

    private fun normalizedBaseUrl(value: String): String {
        // Trailing slashes are removed, so a base URL signs the same bytes with or without them.
        val trimmed = value.trimEnd('/')
        require(
            trimmed.startsWith("https://") ||
                trimmed.startsWith("http://127.0.0.1") ||
                trimmed.startsWith("http://localhost"),
        ) { "Relay URL must use HTTPS" }
        return trimmed
    }

    private fun DataOutputStream.writeLengthPrefixed(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private companion object {
        /**
         * This fixed ASCII tag, ending in a NUL byte, is written first and without a length
         * prefix, so every challenge payload starts with the same relay-specific bytes.
         */
        private val AUTH_DOMAIN = "OFFGRID-RELAY-AUTH-V1\u0000".toByteArray(StandardCharsets.US_ASCII)
        private const val COORDINATE_BYTES = 32
    }
}
