/*
 * Defines a voice codec's identity and frame format, and converts PCM samples to encoded bytes and
 * back.
 */
package com.raldera.nearby.call

interface VoiceCodec {
    val id: Byte
    val name: String
    val sampleRate: Int
    val samplesPerFrame: Int
    fun encode(samples: ShortArray, sampleCount: Int = samples.size): ByteArray
    fun decode(encoded: ByteArray): ShortArray
}
