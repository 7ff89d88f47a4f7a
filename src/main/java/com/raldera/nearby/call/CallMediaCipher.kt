/*
 * Encrypts and decrypts media payloads with AES-256-GCM. The 12-byte nonce is the 4-byte prefix
 * followed by the 8-byte big-endian sequence, and the associated data is the AAD prefix followed
 * by that sequence. domainSeparated derives a new cipher per route with HMAC-SHA256 over a route
 * label, so the same sequence on different routes uses a different key and nonce.
 */
package com.raldera.nearby.call

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Authenticated AES-GCM packets. The nonce is the nonce prefix plus sequence; the AAD is the AAD prefix plus sequence. */
internal class CallMediaCipher(
    private val key: ByteArray,
    private val noncePrefix: ByteArray,
    private val aadPrefix: ByteArray,
) {
    init {
        require(key.size == AES_KEY_BYTES)
        require(noncePrefix.size == NONCE_PREFIX_BYTES)
    }

    fun encrypt(sequence: Long, plaintext: ByteArray): ByteArray = crypt(Cipher.ENCRYPT_MODE, sequence, plaintext)
    fun decrypt(sequence: Long, ciphertext: ByteArray): ByteArray = crypt(Cipher.DECRYPT_MODE, sequence, ciphertext)

    /** Derives independent media traffic keys for the negotiated route. */
    internal fun domainSeparated(route: CallRoute): CallMediaCipher {
        val label = "OFFGRID-CALL-ROUTE-V1\u0000${route.name}".toByteArray(Charsets.UTF_8)
        // Tag 0 gives the new 32-byte key. The output for tag 1 is cut to its first 4 bytes to
        // form the nonce prefix.
        fun expand(tag: Byte) = hmacSha256(key, byteArrayOf(tag), label, noncePrefix, aadPrefix)
        return CallMediaCipher(
            key = expand(0),
            noncePrefix = expand(1).copyOf(NONCE_PREFIX_BYTES),
            aadPrefix = aadPrefix + byteArrayOf(0) + label,
        )
    }

    private fun crypt(mode: Int, sequence: Long, input: ByteArray): ByteArray {
        require(sequence >= 0)
        // 4 prefix bytes plus 8 sequence bytes fill the 12-byte nonce exactly. Sequence 1 with
        // prefix P gives P followed by 00 00 00 00 00 00 00 01.
        val nonce = ByteBuffer.allocate(GCM_NONCE_BYTES).order(ByteOrder.BIG_ENDIAN)
            .put(noncePrefix).putLong(sequence).array()
        val aad = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(sequence).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
            // Decryption throws if the AAD prefix or the sequence differs from the values used to
            // encrypt.
            updateAAD(aadPrefix)
            updateAAD(aad)
        }.doFinal(input)
    }

    private companion object {
        const val AES_KEY_BYTES: Int = 32
        const val NONCE_PREFIX_BYTES: Int = 4
        const val GCM_NONCE_BYTES: Int = 12
        const val GCM_TAG_BITS: Int = 128

        fun hmacSha256(key: ByteArray, vararg values: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256"))
                values.forEach(::update)
                doFinal()
            }
    }
}
