package com.raldera.nearby.call

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * IMA ADPCM, 4 bits a sample. Each frame stands alone, so a dropped frame never desynchronises the
 * next: count:uint16 BE | first sample:int16 BE | step index:uint8 | one nibble per later sample,
 * high nibble first. 320 samples take 5 + 160 = 165 bytes.
 */
internal object ImaAdpcmVoiceCodec : VoiceCodec {
    override val id: Byte = 2
    override val name = "ima-adpcm-16k"
    override val sampleRate = 16000
    override val samplesPerFrame = 320

    private const val HEADER_BYTES = 5

    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60,
        66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
        408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
        2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845,
        8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
        29794, 32767,
    )
    private val INDEX_STEPS = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    override fun encode(samples: ShortArray, sampleCount: Int): ByteArray {
        require(sampleCount in 1..samples.size && sampleCount <= samplesPerFrame)
        // The first step fits the first change, so the frame starts neither too coarse nor too fine.
        val firstDelta = if (sampleCount > 1) kotlin.math.abs(samples[1] - samples[0]) else 0
        var index = STEPS.indexOfFirst { it * 2 >= firstDelta }.coerceAtLeast(0)
        var predicted = samples[0].toInt()
        val buffer = ByteBuffer.allocate(HEADER_BYTES + sampleCount / 2).order(ByteOrder.BIG_ENDIAN)
            .putShort(sampleCount.toShort())
            .putShort(samples[0])
            .put(index.toByte())
        var pending = -1
        for (position in 1 until sampleCount) {
            val step = STEPS[index]
            var difference = samples[position] - predicted
            var nibble = 0
            if (difference < 0) {
                nibble = 8
                difference = -difference
            }
            if (difference >= step) { nibble = nibble or 4; difference -= step }
            if (difference >= step shr 1) { nibble = nibble or 2; difference -= step shr 1 }
            if (difference >= step shr 2) nibble = nibble or 1
            // The encoder follows the decoder's reconstruction, so rounding never accumulates.
            predicted = reconstruct(predicted, step, nibble)
            index = (index + INDEX_STEPS[nibble and 7]).coerceIn(0, STEPS.lastIndex)
            if (pending < 0) {
                pending = nibble
            } else {
                buffer.put(((pending shl 4) or nibble).toByte())
                pending = -1
            }
        }
        if (pending >= 0) buffer.put((pending shl 4).toByte())
        return buffer.array()
    }

    override fun decode(encoded: ByteArray): ShortArray {
        require(encoded.size >= HEADER_BYTES)
        val buffer = ByteBuffer.wrap(encoded).order(ByteOrder.BIG_ENDIAN)
        val count = buffer.short.toInt() and 0xffff
        require(count in 1..samplesPerFrame && encoded.size == HEADER_BYTES + count / 2)
        var predicted = buffer.short.toInt()
        var index = buffer.get().toInt() and 0xff
        require(index in STEPS.indices)
        val output = ShortArray(count)
        output[0] = predicted.toShort()
        for (position in 1 until count) {
            val packed = encoded[HEADER_BYTES + (position - 1) / 2].toInt()
            val nibble = if ((position - 1) % 2 == 0) (packed shr 4) and 0xf else packed and 0xf
            predicted = reconstruct(predicted, STEPS[index], nibble)
            index = (index + INDEX_STEPS[nibble and 7]).coerceIn(0, STEPS.lastIndex)
            output[position] = predicted.toShort()
        }
        return output
    }

    private fun reconstruct(predicted: Int, step: Int, nibble: Int): Int {
        var change = step shr 3
        if (nibble and 4 != 0) change += step
        if (nibble and 2 != 0) change += step shr 1
        if (nibble and 1 != 0) change += step shr 2
        val next = if (nibble and 8 != 0) predicted - change else predicted + change
        return next.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
    }
}
