/*
 * Encrypts media payloads into self-delimiting frames and reads them back from a stream. encode
 * seals the payload with the cipher, keyed by the sequence, then puts an 8-byte big-endian
 * sequence and a 2-byte length in front of it. read parses the same header and returns the body
 * still encrypted.
 */
package com.raldera.nearby.call

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Length-framed [sequence][ciphertext length][ciphertext] media stream. */
internal object CallFrameProtocol {
    const val MAX_CIPHERTEXT_BYTES: Int = 2_100

    fun encode(
        sequence: Long,
        plaintext: ByteArray,
        cipher: CallMediaCipher,
    ): ByteArray {
        require(sequence >= 0)
        val encrypted = cipher.encrypt(sequence, plaintext)
        require(encrypted.size in 1..MAX_CIPHERTEXT_BYTES)
        // The header is 8 sequence bytes plus 2 length bytes, so a 2,100-byte ciphertext makes a
        // 2,110-byte frame.
        return ByteBuffer.allocate(10 + encrypted.size)
            .order(ByteOrder.BIG_ENDIAN)
            .putLong(sequence)
            .putShort(encrypted.size.toShort())
            .put(encrypted)
            .array()
    }

    fun read(input: InputStream): EncryptedVoiceFrame? {
        val first = input.read()
        // If the stream ends before a frame starts, read returns null instead of throwing.
        if (first == -1) return null
        val rest = input.readExactly(9)
        val header = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN).put(first.toByte()).put(rest)
        header.flip()
        val sequence = header.long
        val length = header.short.toInt() and 0xffff
        if (sequence < 0 || length !in 1..MAX_CIPHERTEXT_BYTES) throw IllegalArgumentException("Invalid voice frame")
        return EncryptedVoiceFrame(sequence, input.readExactly(length))
    }
}
