/*
 * Creates per-call P-256 ephemeral key pairs and turns one local private key plus a peer's encoded
 * public key into two media ciphers, one for each direction. deriveMediaKeys validates the IDs and
 * key, runs ECDH, derives a salt from the call ID, and passes the shared secret through
 * HKDF-SHA256. Each direction's info string names the call, the sender and the recipient. Both
 * peers therefore derive matching keys, with one side's send cipher equal to the other's receive
 * cipher.
 */
package com.raldera.nearby.call

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CallCrypto {

    /**
     * Only the private key and the encoded public half are kept from the generated pair.
     */
    fun createEphemeralKey(): CallEphemeralKey {
        val keyPair = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()
        return keyPair.toCallEphemeralKey()
    }

    internal fun deriveMediaKeys(
        localKey: CallEphemeralKey,
        remoteEncodedPublicKey: String,
        callId: String,
        localDeviceId: String,
        remoteDeviceId: String,
    ): CallMediaKeys {
        // Equal IDs would give identical info strings, so both directions would share one key and
        // nonce prefix.
        require(localDeviceId != remoteDeviceId)
        // Only canonical lowercase UUID text passes, because toString lowercases. An uppercase
        // call ID therefore throws here instead of giving a different salt on each peer.
        require(UUID.fromString(callId).toString() == callId)
        val encoded = decodeCanonicalBase64(remoteEncodedPublicKey)
        // The decoded key must be 80 to 160 bytes; anything outside that range throws before
        // parsing.
        require(encoded.size in 80..160) { "Invalid ephemeral public key size" }
        val remotePublicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(encoded)) as? ECPublicKey
            ?: throw IllegalArgumentException("Call key is not an EC public key")
        // Keys are accepted only when their curve's field is 256 bits wide.
        require(remotePublicKey.params.curve.field.fieldSize == 256) {
            "Unsupported call key curve"
        }
        val sharedSecret = KeyAgreement.getInstance("ECDH").run {
            init(localKey.privateKey)
            doPhase(remotePublicKey, true)
            generateSecret()
        }
        // Salt is SHA-256 of the label, a NUL byte and the call ID, which ties every derived key
        // to this call.
        val salt = sha256(("offgrid-call-salt-v1\u0000" + callId).toByteArray(StandardCharsets.UTF_8))
        // Receive swaps sender and recipient, so it reproduces exactly what the peer derives for
        // its send side.
        return CallMediaKeys(
            send = deriveDirectionCipher(callId, sharedSecret, salt, localDeviceId, remoteDeviceId),
            receive = deriveDirectionCipher(callId, sharedSecret, salt, remoteDeviceId, localDeviceId),
        )
    }

    private fun deriveDirectionCipher(
        callId: String,
        sharedSecret: ByteArray,
        salt: ByteArray,
        sender: String,
        recipient: String,
    ): CallMediaCipher {
        val info = canonicalInfo(callId, sender, recipient)
        // 36 bytes are split into a 32-byte key and a 4-byte nonce prefix. The same info bytes
        // also serve as the AAD prefix.
        val material = hkdfSha256(sharedSecret, salt, info, KEY_MATERIAL_BYTES)
        return CallMediaCipher(
            key = material.copyOfRange(0, SHA256_BYTES),
            noncePrefix = material.copyOfRange(SHA256_BYTES, KEY_MATERIAL_BYTES),
            aadPrefix = info,
        )
    }

    /**
     * Public key is X.509-encoded, then written as unpadded URL-safe Base64, which is the form
     * decodeCanonicalBase64 accepts.
     */
    private fun KeyPair.toCallEphemeralKey(): CallEphemeralKey =
        CallEphemeralKey(
            privateKey = private,
            encodedPublicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(public.encoded),
        )

    /**
     * Layout: label and NUL, the UUID as two big-endian longs (16 bytes), then sender and
     * recipient.
     */
    private fun canonicalInfo(callId: String, sender: String, recipient: String): ByteArray {
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.write("OFFGRID-CALL-MEDIA-V1\u0000".toByteArray(StandardCharsets.UTF_8))
            val uuid = UUID.fromString(callId)
            data.writeLong(uuid.mostSignificantBits)
            data.writeLong(uuid.leastSignificantBits)
            // A 4-byte length before each ID keeps pairs like ("ab","c") and ("a","bc") distinct.
            data.writeLengthPrefixed(sender.toByteArray(StandardCharsets.UTF_8))
            data.writeLengthPrefixed(recipient.toByteArray(StandardCharsets.UTF_8))
        }
        return output.toByteArray()
    }

    private fun DataOutputStream.writeLengthPrefixed(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    // Rejects any encoding that does not round-trip to the same unpadded URL-safe text.
    private fun decodeCanonicalBase64(value: String): ByteArray {
        // Accepts 1 to 256 characters; empty or longer input throws.
        require(value.length in 1..<257)
        val decoded = Base64.getUrlDecoder().decode(value)
        require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value)
        return decoded
    }

    private fun hkdfSha256(
        inputKeyMaterial: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        outputLength: Int,
    ): ByteArray {
        // Upper bound 8160 is 255 × 32, so the block counter stays within 1..255 and fits in one
        // byte.
        require(outputLength in 1..<8161)
        val pseudoRandomKey = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256"))
            doFinal(inputKeyMaterial)
        }
        // The first block starts from empty previous output, as HKDF expand requires.
        var previous = ByteArray(0)
        return ByteArrayOutputStream(outputLength).use { output ->
            var counter = 1
            while (output.size() < outputLength) {
                previous = Mac.getInstance("HmacSHA256").run {
                    init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
                    update(previous)
                    update(info)
                    update(counter.toByte())
                    doFinal()
                }
                output.write(previous)
                counter += 1
            }
            // For 36 bytes the loop runs twice: 64 bytes are produced and trimmed to 36.
            output.toByteArray().copyOf(outputLength)
        }
    }

    private fun sha256(value: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value)

    private const val SHA256_BYTES = 32
    private const val KEY_MATERIAL_BYTES = 36
}
