/*
 * Exercises CallCrypto key agreement together with CallFrameProtocol framing. Each side makes an
 * ephemeral key and derives media keys from its own key, the peer's encoded public key, the call
 * id and both device ids, always listing itself first. As a result, Alice's send key pairs with
 * Bob's receive key. The tests check that decryption is bound to the direction, the sequence
 * number, the route and the call id. They also check that a malformed public key or identical
 * local and remote ids throw IllegalArgumentException.
 */
package com.raldera.nearby.call

import java.io.ByteArrayInputStream
import java.util.UUID
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CallCryptoTest {
    private val callId = UUID.randomUUID().toString()
    private val aliceKey = CallCrypto.createEphemeralKey()
    private val bobKey = CallCrypto.createEphemeralKey()
    /**
     * Alice and Bob pass the ids in mirrored order (self, then peer), and that order is what pairs
     * one side's send key with the other's receive key.
     */
    private val alice = CallCrypto.deriveMediaKeys(aliceKey, bobKey.encodedPublicKey, callId, "alice", "bob")
    private val bob = CallCrypto.deriveMediaKeys(bobKey, aliceKey.encodedPublicKey, callId, "bob", "alice")

    @Test
    fun framesSealedByOneSideOpenOnTheOtherOnly() {
        // The input is a 320-sample ramp (0, 40, 80 … 12760), which stays inside Short range.
        val voice = ImaAdpcmVoiceCodec.encode(ShortArray(320) { (it * 40).toShort() })
        val frame = CallFrameProtocol.encode(7, voice, alice.send)
        val read = requireNotNull(CallFrameProtocol.read(ByteArrayInputStream(frame)))
        assertEquals(7L, read.sequence)
        // The sequence read back from the frame is passed to decrypt, because each frame is sealed
        // under its own sequence number.
        assertArrayEquals(voice, bob.receive.decrypt(read.sequence, read.ciphertext))

        // Alice's own receive key, a moved sequence and a flipped byte are all refused.
        assertThrows(AEADBadTagException::class.java) { alice.receive.decrypt(7, read.ciphertext) }
        // The same ciphertext under sequence 8 fails authentication, which shows that the sequence
        // number is part of what the tag covers.
        assertThrows(AEADBadTagException::class.java) { bob.receive.decrypt(8, read.ciphertext) }
        // copyOf leaves read.ciphertext untouched. Only the copy has byte 3 raised by one.
        val tampered = read.ciphertext.copyOf().also { it[3] = (it[3] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { bob.receive.decrypt(7, tampered) }
    }

    @Test
    fun routesGetSeparateKeys() {
        val nearby = alice.forRoute(CallRoute.Nearby).send.encrypt(0, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), bob.forRoute(CallRoute.Nearby).receive.decrypt(0, nearby))
        // A key derived for the Internet route cannot open data sealed for the Nearby route, even
        // within the same call.
        assertThrows(AEADBadTagException::class.java) { bob.forRoute(CallRoute.Internet).receive.decrypt(0, nearby) }
    }

    @Test
    fun keysForAnotherCallOrAMalformedKeyDoNotAgree() {
        val otherCall = CallCrypto.deriveMediaKeys(bobKey, aliceKey.encodedPublicKey, UUID.randomUUID().toString(), "bob", "alice")
        val sealed = alice.send.encrypt(0, byteArrayOf(9))
        assertThrows(AEADBadTagException::class.java) { otherCall.receive.decrypt(0, sealed) }
        assertThrows(IllegalArgumentException::class.java) {
            // Appending "=" makes the encoded public key malformed, and the derivation rejects it
            // instead of producing keys.
            CallCrypto.deriveMediaKeys(aliceKey, bobKey.encodedPublicKey + "=", callId, "alice", "bob")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Identical local and remote ids are refused, since the two directions could then not
            // be told apart.
            CallCrypto.deriveMediaKeys(aliceKey, bobKey.encodedPublicKey, callId, "alice", "alice")
        }
    }
}
