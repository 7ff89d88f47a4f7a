/*
 * Builds and parses the fixed 26-byte big-endian header that opens a call stream. encode writes
 * the magic, version, call UUID as two longs and codec id. read consumes exactly that many bytes
 * and rejects a wrong magic, version or unregistered codec before rebuilding the header.
 */
package com.raldera.nearby.call

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

data class CallStreamHeader(val callId: String, val codecId: Byte) {
    fun encode(): ByteArray {
        // callId must parse as a UUID, or encode throws before producing any bytes.
        val uuid = UUID.fromString(callId)
        return ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
            .put(MAGIC).put(VERSION).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
            .put(codecId).array()
    }

    companion object {
        // magic + version + call UUID (two longs) + codec id
        private const val HEADER_BYTES = 8 + 1 + 8 + 8 + 1
        private val MAGIC = byteArrayOf(0x4F, 0x47, 0x43, 0x41, 0x4C, 0x4C, 0x31, 0x00)
        private const val VERSION: Byte = 1

        fun read(input: InputStream): CallStreamHeader {
            val buffer = ByteBuffer.wrap(input.readExactly(HEADER_BYTES)).order(ByteOrder.BIG_ENDIAN)
            val magic = ByteArray(MAGIC.size).also(buffer::get)
            require(magic.contentEquals(MAGIC)) { "Not an Offgrid call stream" }
            require(buffer.get() == VERSION) { "Unsupported call stream version" }
            // This yields UUID's lowercase text, so a callId encoded in uppercase reads back as a
            // different string.
            val callId = UUID(buffer.getLong(), buffer.getLong()).toString()
            val codecId = buffer.get()
            require(VoiceCodecRegistry.byId(codecId) != null) { "Unsupported voice codec" }
            return CallStreamHeader(callId, codecId)
        }
    }
}
