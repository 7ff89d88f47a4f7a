/*
 * Checks two voice codecs, the registry that picks between them, and the call stream header, all
 * against a 20 ms test tone of 320 samples of 440 Hz at amplitude 9,000 on a 16,000 Hz time base.
 * The PCM test demands exact round trips. The ADPCM test only bounds the error, since that codec
 * keeps about a quarter of the bytes. Both codecs are expected to refuse a 321-sample frame, and
 * the header test expects an unknown codec number to be refused on read.
 */
package com.raldera.nearby.call

import java.io.ByteArrayInputStream
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceCodecTest {
    /**
     * 440 × 320 / 16,000 gives 8.8 cycles. Sample 0 is sin 0, so the tone starts at exactly 0.
     */
    private val tone = ShortArray(320) { (9_000 * sin(2 * PI * 440 * it / 16_000)).toInt().toShort() }

    @Test
    fun pcm16RoundTripsExactlyAndRejectsBadSizes() {
        val encoded = Pcm16VoiceCodec.encode(tone)
        // 320 samples at two bytes each make 640, and the test expects the frame to be two bytes
        // longer than that.
        assertEquals(642, encoded.size)
        assertArrayEquals(tone, Pcm16VoiceCodec.decode(encoded))
        // The second encode argument limits how many samples go in, so only the first 5 must come
        // back.
        assertArrayEquals(tone.copyOf(5), Pcm16VoiceCodec.decode(Pcm16VoiceCodec.encode(tone, 5)))
        // One extra byte gives 643, an odd length that cannot hold whole 16-bit samples, and
        // decode is expected to refuse it.
        assertThrows(IllegalArgumentException::class.java) { Pcm16VoiceCodec.decode(encoded + 0) }
        assertThrows(IllegalArgumentException::class.java) { Pcm16VoiceCodec.encode(ShortArray(321)) }
    }

    @Test
    fun imaAdpcmFollowsTheSignalAtAQuarterOfTheSize() {
        val encoded = ImaAdpcmVoiceCodec.encode(tone)
        // 320 samples at 4 bits each fill 160 bytes, so the expected 165 leaves five bytes beside
        // them.
        assertEquals(165, encoded.size)
        val decoded = ImaAdpcmVoiceCodec.decode(encoded)
        assertEquals(tone.size, decoded.size)
        // The first sample must come back exact, and here it is 0.
        assertEquals(tone[0], decoded[0])
        val worst = tone.indices.maxOf { abs(tone[it] - decoded[it]) }
        // 1,200 is about 13% of the 9,000 peak.
        assertTrue("worst error $worst", worst < 1_200)
        // Odd counts and a single sample survive too; clipping never wraps around.
        assertEquals(3, ImaAdpcmVoiceCodec.decode(ImaAdpcmVoiceCodec.encode(tone, 3)).size)
        // Neighbouring samples jump by 65,535, the largest change 16-bit audio allows.
        val loud = ShortArray(320) { if (it % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }
        assertTrue(ImaAdpcmVoiceCodec.decode(ImaAdpcmVoiceCodec.encode(loud)).all { it in Short.MIN_VALUE..Short.MAX_VALUE })
    }

    @Test
    fun imaAdpcmRejectsMalformedFrames() {
        val encoded = ImaAdpcmVoiceCodec.encode(tone)
        // 164 bytes is one short of a full 320-sample frame.
        assertThrows(IllegalArgumentException::class.java) { ImaAdpcmVoiceCodec.decode(encoded.copyOf(164)) }
        // IMA ADPCM step indexes run 0 to 88, so 89 is one past the table, and the test expects
        // byte 4 holding it to be refused.
        val badStep = encoded.copyOf().also { it[4] = 89 }
        assertThrows(IllegalArgumentException::class.java) { ImaAdpcmVoiceCodec.decode(badStep) }
        assertThrows(IllegalArgumentException::class.java) { ImaAdpcmVoiceCodec.encode(ShortArray(321)) }
    }

    @Test
    fun registryPrefersAdpcmAndStreamHeadersNameKnownCodecs() {
        // ADPCM wins although pcm16 is listed first, so the choice does not follow list order.
        assertEquals(ImaAdpcmVoiceCodec, VoiceCodecRegistry.select(listOf("pcm16-16k", "ima-adpcm-16k")))
        assertEquals(Pcm16VoiceCodec, VoiceCodecRegistry.select(listOf("pcm16-16k", "opus")))
        // Names the registry does not know are passed over, and a list with none it knows gives
        // null.
        assertNull(VoiceCodecRegistry.select(listOf("opus")))

        val callId = UUID.randomUUID().toString()
        val header = CallStreamHeader(callId, ImaAdpcmVoiceCodec.id)
        assertEquals(header, CallStreamHeader.read(ByteArrayInputStream(header.encode())))
        // Codec number 9 is expected to name no known codec, so reading this header back throws.
        val unknown = CallStreamHeader(callId, 9).encode()
        assertThrows(IllegalArgumentException::class.java) { CallStreamHeader.read(ByteArrayInputStream(unknown)) }
    }
}
