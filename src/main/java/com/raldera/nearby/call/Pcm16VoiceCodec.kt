/*
 * Uncompressed voice codec: a frame is a big-endian sample count followed by each 16-bit sample as
 * a big-endian short.
 */
package com.raldera.nearby.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object Pcm16VoiceCodec : VoiceCodec {
    override val id: Byte = 1
    override val name = "pcm16-16k"
    override val sampleRate = 16000
    override val samplesPerFrame = 320

    override fun encode(samples: ShortArray, sampleCount: Int): ByteArray {
        require(sampleCount in 1..samples.size && sampleCount <= samplesPerFrame)
        // Example: 320 samples encode to 2 + 320 × 2 = 642 bytes.
        val buffer = ByteBuffer.allocate(2 + sampleCount * 2).order(ByteOrder.BIG_ENDIAN)
            .putShort(sampleCount.toShort())
        repeat(sampleCount) { buffer.putShort(samples[it]) }
        return buffer.array()
    }

    override fun decode(encoded: ByteArray): ShortArray {
        require(encoded.size >= 4)
        val buffer = ByteBuffer.wrap(encoded).order(ByteOrder.BIG_ENDIAN)
        // The count is read as unsigned, and any byte length other than 2 + 2 × count is rejected,
        // so 642 bytes need a count of 320.
        val count = buffer.short.toInt() and 0xffff
        require(count in 1..samplesPerFrame && buffer.remaining() == count * 2)
        return ShortArray(count) { buffer.short }
    }
}
