/*
 * Checks ProtocolCodec between two devices made by newDevice. Alice creates a Message packet
 * sealed to a recipient's encryption key, and Bob decodes it. The signature must verify only with
 * Alice's signing key. The body must open only for the addressed recipient, and only while the
 * envelope is unaltered.
 */
package com.raldera.nearby.backend

import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProtocolCodecTest {
    /**
     * Bob is made first and Alice last. The devices share one key alias, so only Alice can still
     * sign, which is why every packet here comes from Alice.
     */
    private val bob = newDevice("bob")
    private val alice = newDevice("alice")

    private fun message(text: String, encryptionKey: String): ByteArray {
        val id = UUID.randomUUID().toString()
        val body = JSONObject().put("messageId", id).put("text", text)
        val bobId = bob.identity.profile.deviceId
        return alice.codec.create(PacketType.Message, bobId, body, id, recipientEncryptionPublicKey = encryptionKey).bytes
    }

    @Test
    fun anEncryptedMessageIsVerifiedAndOpenedOnlyByItsRecipient() {
        assertNotEquals(alice.identity.profile.deviceId, bob.identity.profile.deviceId)
        val envelope = bob.codec.decode(message("hello Bob", bob.identity.profile.encryptionPublicKey))

        assertTrue(bob.codec.isEndToEndEncrypted(envelope))
        // The plaintext must not appear in the wire body, so the body is encrypted and not only
        // signed.
        assertFalse(envelope.body.contains("hello Bob"))
        assertTrue(bob.codec.verify(envelope, alice.identity.profile.publicKey))
        assertFalse(bob.codec.verify(envelope, bob.identity.profile.publicKey))
        assertEquals("hello Bob", bob.codec.body(envelope).getString("text"))
    }

    @Test
    fun aTamperedOrWronglyAddressedEnvelopeIsRefused() {
        val envelope = bob.codec.decode(message("hello Bob", bob.identity.profile.encryptionPublicKey))
        // Changing createdAt by one must break the signature and also make body refuse to open the
        // envelope.
        val tampered = envelope.copy(createdAt = envelope.createdAt + 1)
        assertFalse(bob.codec.verify(tampered, alice.identity.profile.publicKey))
        assertThrows(IllegalArgumentException::class.java) { bob.codec.body(tampered) }

        val forAlice = bob.codec.decode(message("not for Bob", alice.identity.profile.encryptionPublicKey))
        assertThrows(IllegalArgumentException::class.java) { bob.codec.body(forAlice) }
    }
}
