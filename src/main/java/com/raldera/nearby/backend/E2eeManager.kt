/*
 * Provides HPKE encryption through Tink, with this device's private keyset kept in shared
 * preferences under an Android Keystore master key and loaded or created on first use. publicKey
 * and publicKeyId expose the public half and its SHA-256 digest as unpadded Base64 URL text.
 * encrypt seals bytes to a peer's key, decrypt opens them with the local key, and contextInfo must
 * match on both sides. decode checks length and canonical form before any bytes reach Tink.
 */
package com.raldera.nearby.backend

import android.content.Context
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.KeyTemplate
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Base64
import kotlin.LazyThreadSafetyMode

class E2eeManager(context: Context) {
    private val appContext = context.applicationContext

    init {
        // encrypt and isValidPublicKey read peer keys, which may come before privateHandle.
        HybridConfig.register()
    }

    /**
     * Reads the stored keyset, or generates a keypair from HPKE_PARAMETERS and stores it if none
     * exists; the register call repeats the one in init.
     */
    private val privateHandle: KeysetHandle by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HybridConfig.register()
        AndroidKeysetManager.Builder()
            .withSharedPref(appContext, KEYSET_PREFERENCE, PREFERENCES_NAME)
            .withMasterKeyUri(MASTER_KEY_URI)
            .withKeyTemplate(KeyTemplate.createFrom(HPKE_PARAMETERS))
            .build()
            .keysetHandle
    }

    val publicKey: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val bytes = TinkProtoKeysetFormat.serializeKeysetWithoutSecret(
            privateHandle.publicKeysetHandle,
        )
        encode(bytes)
    }

    val publicKeyId: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Same digest as the companion publicKeyId, applied to this device's own key.
        val digest = MessageDigest.getInstance("SHA-256").digest(decode(publicKey))
        encode(digest)
    }

    fun encrypt(
        recipientPublicKey: String,
        plaintext: ByteArray,
        contextInfo: ByteArray,
    ): ByteArray {
        // Plaintext is capped at 40 KiB, which is 8 KiB under the 48 KiB ciphertext cap that
        // decrypt checks.
        require(plaintext.size <= MAX_PLAINTEXT_BYTES) {
            "Encrypted protocol body is too large"
        }
        val keyBytes = decode(recipientPublicKey)
        // decode allows up to 48 KiB, so this tighter range limits keys to 32 through 2048 bytes.
        require(keyBytes.size in 32..MAX_PUBLIC_KEY_BYTES) {
            "Invalid HPKE public key size"
        }
        val publicHandle = TinkProtoKeysetFormat.parseKeysetWithoutSecret(keyBytes)
        return publicHandle
            .getPrimitive(HybridEncrypt::class.java)
            .encrypt(plaintext, contextInfo)
    }

    fun decrypt(ciphertext: ByteArray, contextInfo: ByteArray): ByteArray {
        // Empty or oversized input fails with IllegalArgumentException; a wrong key, altered bytes
        // or mismatched contextInfo make Tink throw GeneralSecurityException.
        require(ciphertext.isNotEmpty() && ciphertext.size <= MAX_CIPHERTEXT_BYTES) {
            "Invalid HPKE ciphertext size"
        }
        return privateHandle
            .getPrimitive(HybridDecrypt::class.java)
            .decrypt(ciphertext, contextInfo)
    }

    /**
     * Runs the same decode, size and parse steps as encrypt but returns false instead of throwing.
     */
    fun isValidPublicKey(value: String): Boolean = try {
        val keyBytes = decode(value)
        require(keyBytes.size in 32..MAX_PUBLIC_KEY_BYTES)
        TinkProtoKeysetFormat
            .parseKeysetWithoutSecret(keyBytes)
            .getPrimitive(HybridEncrypt::class.java)
        true
    } catch (_: GeneralSecurityException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    companion object {
        const val SUITE = "HPKE_X25519_HKDF_SHA256_AES256_GCM"
        const val MAX_PUBLIC_KEY_BYTES = 2048
        const val MAX_CIPHERTEXT_BYTES = 48 * 1024
        const val MAX_PLAINTEXT_BYTES = 40 * 1024

        private const val PREFERENCES_NAME = "offgrid_e2ee"
        private const val KEYSET_PREFERENCE = "hpke_private_keyset_v1"
        private const val MASTER_KEY_URI = "android-keystore://offgrid_e2ee_master_v1"
        /**
         * NO_PREFIX means ciphertexts carry no Tink key-id prefix.
         */
        private val HPKE_PARAMETERS = HpkeParameters.builder()
            .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
            .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
            .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
            .setVariant(HpkeParameters.Variant.NO_PREFIX)
            .build()

        fun encode(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /**
         * Static form of publicKeyId for a peer's key; bad text throws IllegalArgumentException
         * from decode.
         */
        fun publicKeyId(publicKey: String): String =
            encode(MessageDigest.getInstance("SHA-256").digest(decode(publicKey)))

        fun decode(
            value: String,
            maxDecodedBytes: Int = MAX_CIPHERTEXT_BYTES,
        ): ByteArray {
            require(maxDecodedBytes in 1..MAX_CIPHERTEXT_BYTES)
            // Longest unpadded Base64 text that can decode to maxDecodedBytes.
            val maxEncodedLength = ((maxDecodedBytes.toLong() * 4L) + 2L) / 3L
            // For the default 49152 bytes the limit is (196608 + 2) / 3 = 65536 characters; for 32
            // bytes it is 130 / 3 = 43.
            require(value.isNotBlank() && value.length <= maxEncodedLength.toInt()) {
                "Invalid encoded HPKE value"
            }
            // Characters outside the URL alphabet make the decoder throw IllegalArgumentException,
            // the same type that require raises.
            val decoded = Base64.getUrlDecoder().decode(value)
            require(decoded.size <= maxDecodedBytes) {
                "Encoded HPKE value is too large"
            }
            // Only the single canonical encoding of the bytes is accepted.
            require(encode(decoded) == value) {
                "HPKE value is not canonical Base64 URL"
            }
            return decoded
        }
    }
}
