/*
 * Maintains this device's identity: an EC P-256 signing key in the Android keystore, a device ID
 * equal to the SHA-256 of the key's X.509 encoding in Base64 URL, a display name kept in shared
 * preferences, and a set of advertised capabilities. At construction, loadProfile reuses or
 * creates the key, writes device ID, public key and name to preferences, and builds the first
 * LocalProfile with the encryption key from E2eeManager. Later updates swap in a copied profile
 * under the object's monitor, while profile reads it without locking. Companion functions apply
 * the same Base64 and P-256 checks to peers' keys when verifying signatures and deriving device
 * IDs.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.core.content.edit
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.util.Base64

/**
 * Constructing an instance queries the keystore, may generate a key and writes preferences.
 */
class IdentityManager(
    context: Context,
    private val e2eeManager: E2eeManager = E2eeManager(context)
) {
    private val appContext = context.applicationContext
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * load(null) must run before the keystore is queried, and this field must stay above
     * currentProfile because property initializers run in order and loadProfile uses it.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    /**
     * Volatile so that profile, which takes no lock, sees writes made under this object's
     * monitor.
     */
    @Volatile
    private var currentProfile: LocalProfile = loadProfile()

    val profile: LocalProfile get() = currentProfile

    /**
     * Invalid names throw IllegalArgumentException from validation and leave the profile
     * unchanged; a name equal to the current one after normalizing returns the same instance
     * without writing.
     */
    @Synchronized
    fun updateDisplayName(displayName: String): LocalProfile {
        val normalized = normalizeAndValidateDisplayName(displayName)
        if (normalized == currentProfile.displayName) return currentProfile
        // commit = false applies the edit asynchronously, so the in-memory profile changes before
        // the value reaches disk.
        preferences.edit(commit = false) {
            putString(PREF_DISPLAY_NAME, normalized)
        }
        currentProfile = currentProfile.copy(displayName = normalized)
        return currentProfile
    }

    /**
     * Capabilities live only in memory, and loadProfile rebuilds them on each start; only the five
     * built-ins are re-added, so uwb-v1 stays only if the caller passes it.
     */
    fun updateCapabilities(capabilities: Set<String>): LocalProfile {
        synchronized(this) {
            // The built-in capabilities are always advertised alongside the requested ones.
            val advertised = (capabilities +
                "photo-v1" +
                "mesh-v1" +
                "e2ee-hpke-v1" +
                "relay-v1" +
                "call-v1"
            ).filter { capability -> capability.isNotBlank() && capability.length <= 40 }.toSet()
            // Sets compare without order; for example, an empty argument yields just the five
            // built-ins, and if that matches the current set the same instance is returned.
            if (advertised == currentProfile.capabilities) return currentProfile
            currentProfile = currentProfile.copy(capabilities = advertised)
            return currentProfile
        }
    }

    /**
     * Looks the private key up by alias on every call and throws IllegalStateException if the
     * entry is gone; the result is the SHA256withECDSA signature in unpadded Base64 URL, the form
     * verifySignature accepts.
     */
    fun sign(payload: ByteArray): String {
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
            ?: throw IllegalStateException("Offgrid identity key is unavailable")
        return Signature.getInstance(SIGNATURE_ALGORITHM).run {
            initSign(privateKey)
            update(payload)
            encodeBase64Url(sign())
        }
    }

    fun verify(publicKey: String, payload: ByteArray, signature: String): Boolean =
        verifySignature(publicKey, payload, signature)

    /**
     * Both overloads hash the same X.509 bytes, so one key gives one ID whichever form is passed.
     */
    fun deviceIdForPublicKey(publicKey: String): String = deriveDeviceId(publicKey)
    fun deviceIdForPublicKey(publicKey: ByteArray): String = deriveDeviceId(publicKey)

    /**
     * A stored name that no longer validates falls back to the default name instead of failing
     * construction.
     */
    private fun loadProfile(): LocalProfile {
        val publicKey = loadOrCreatePublicKey()
        val encodedPublicKey = encodeBase64Url(publicKey.encoded)
        val deviceId = deriveDeviceId(publicKey.encoded)
        val displayName = preferences.getString(PREF_DISPLAY_NAME, null)
            ?.let(::normalizeAndValidateDisplayNameOrNull)
            ?: defaultDisplayName(deviceId)
        // Device ID and public key are rewritten on every start, so preferences follow a key that
        // may have been regenerated.
        preferences.edit(commit = false) {
            putString(PREF_DEVICE_ID, deviceId)
            putString(PREF_PUBLIC_KEY, encodedPublicKey)
            putString(PREF_DISPLAY_NAME, displayName)
        }
        val encryptionPublicKey = e2eeManager.publicKey
        val capabilities = buildSet {
            add("photo-v1")
            add("mesh-v1")
            add("e2ee-hpke-v1")
            add("relay-v1")
            add("call-v1")
            // FEATURE_UWB exists from API 31, hence the version check before the feature query.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_UWB)
            ) {
                add("uwb-v1")
            }
        }
        return LocalProfile(deviceId, displayName, encodedPublicKey, encryptionPublicKey, capabilities)
    }

    private fun loadOrCreatePublicKey(): PublicKey {
        // Reuse the stored key only if it is still a P-256 key; otherwise replace it.
        val existing = runCatching { keyStore.getCertificate(KEY_ALIAS)?.publicKey }.getOrNull()
        if (existing != null && existing.isP256()) return existing
        // The old entry is removed so the alias refers only to the new key; a new key means a new
        // device ID.
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec(CURVE_NAME))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build()
        )
        return generator.generateKeyPair().public
    }

    private fun defaultDisplayName(deviceId: String): String {
        // For example, a blank model with a device ID starting "abcdef" gives "Android abcdef".
        val model = Build.MODEL.orEmpty().trim().ifBlank { "Android ${deviceId.take(6)}" }
        return truncateDisplayName(model)
    }

    companion object {
        const val MAX_DISPLAY_NAME_CODE_POINTS = 40
        const val MAX_DISPLAY_NAME_BYTES = 128
        /**
         * Also caps Base64 input at twice this many characters in decodeBase64Url.
         */
        private const val MAX_PUBLIC_KEY_BYTES = 512
        private const val PREFERENCES_NAME = "offgrid_identity"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_PUBLIC_KEY = "public_key"
        private const val PREF_DISPLAY_NAME = "display_name"
        private const val KEY_ALIAS = "offgrid_identity_v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val CURVE_NAME = "secp256r1"
        private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        private val urlEncoder = Base64.getUrlEncoder().withoutPadding()
        private val urlDecoder = Base64.getUrlDecoder()

        @JvmStatic
        fun verifySignature(publicKey: String, payload: ByteArray, signature: String): Boolean = runCatching {
            val signatureBytes = decodeBase64Url(signature)
            // A DER-encoded P-256 ECDSA signature is at most 72 bytes, so 128 leaves room while
            // bounding input.
            if (signatureBytes.isEmpty() || signatureBytes.size > 128) return@runCatching false
            // Reject non-canonical encodings of the same signature bytes.
            if (encodeBase64Url(signatureBytes) != signature) return@runCatching false
            Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(decodePublicKey(publicKey))
                update(payload)
                verify(signatureBytes)
            }
        }.getOrDefault(false)

        @JvmStatic
        fun deriveDeviceId(publicKey: String): String {
            val publicKeyBytes = decodeBase64Url(publicKey)
            // Validates that the key is a canonical P-256 key before hashing it.
            decodePublicKey(publicKey)
            return MessageDigest.getInstance("SHA-256")
                .digest(publicKeyBytes)
                .encodeBase64Url()
        }

        @JvmStatic
        fun deriveDeviceId(publicKey: ByteArray): String {
            require(publicKey.isNotEmpty() && publicKey.size <= MAX_PUBLIC_KEY_BYTES) { "Invalid public key length" }
            // Round-trips through Base64 only to reuse decodePublicKey's checks, which throw for
            // bytes that are not an X.509 EC P-256 key.
            decodePublicKey(publicKey.encodeBase64Url())
            return MessageDigest.getInstance("SHA-256")
                .digest(publicKey)
                .encodeBase64Url()
        }

        @JvmStatic
        fun decodePublicKey(publicKey: String): PublicKey {
            val publicKeyBytes = decodeBase64Url(publicKey)
            // Length and canonical-form failures throw IllegalArgumentException; malformed key
            // bytes make KeyFactory throw instead.
            require(publicKeyBytes.isNotEmpty() && publicKeyBytes.size <= MAX_PUBLIC_KEY_BYTES) { "Invalid public key length" }
            require(publicKeyBytes.encodeBase64Url() == publicKey) { "Public key is not canonical Base64 URL" }
            val key = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC)
                .generatePublic(X509EncodedKeySpec(publicKeyBytes))
            require(key.isP256()) { "Only P-256 identity keys are supported" }
            return key
        }

        @JvmStatic
        fun encodeBase64Url(bytes: ByteArray): String = urlEncoder.encodeToString(bytes)

        @JvmStatic
        fun decodeBase64Url(value: String): ByteArray {
            // A 1024-character limit bounds the decoded size to 768 bytes before decoding; blank
            // input throws.
            require(value.isNotBlank() && value.length <= MAX_PUBLIC_KEY_BYTES * 2) { "Invalid Base64 value" }
            return urlDecoder.decode(value)
        }

        @JvmStatic
        fun normalizeAndValidateDisplayName(displayName: String): String {
            // Trimming and NFC come first so limits apply to the stored form; 40 four-byte emoji
            // fit the code-point limit but, at 160 bytes, fail the byte limit.
            val value = Normalizer.normalize(displayName.trim(), Normalizer.Form.NFC)
            require(value.isNotEmpty()) { "Display name cannot be empty" }
            require(value.codePointCount(0, value.length) <= MAX_DISPLAY_NAME_CODE_POINTS) { "Display name is too long" }
            require(value.utf8ByteLength() <= MAX_DISPLAY_NAME_BYTES) { "Display name is too long" }
            require(value.all { !it.isISOControl() }) { "Display name contains control characters" }
            return value
        }

        private fun normalizeAndValidateDisplayNameOrNull(displayName: String): String? =
            runCatching { normalizeAndValidateDisplayName(displayName) }.getOrNull()

        /**
         * Accepts an EC key when its curve field is 256 bits.
         */
        private fun PublicKey.isP256(): Boolean = this is ECPublicKey && params.curve.field.fieldSize == 256

        // Keeps as many leading code points as fit the display name limits, dropping control characters.
        private fun truncateDisplayName(displayName: String): String {
            val normalized = Normalizer.normalize(displayName.trim(), Normalizer.Form.NFC)
            val builder = StringBuilder()
            var index = 0
            while (index < normalized.length) {
                val codePoint = normalized.codePointAt(index)
                // The candidate includes the next code point, so the first one that would exceed
                // either limit ends the loop and nothing after it is kept.
                val next = builder.toString() + String(Character.toChars(codePoint))
                if (next.codePointCount(0, next.length) > MAX_DISPLAY_NAME_CODE_POINTS ||
                    next.utf8ByteLength() > MAX_DISPLAY_NAME_BYTES
                ) {
                    break
                }
                // A control character is skipped but the loop still moves past it.
                if (!Character.isISOControl(codePoint)) builder.appendCodePoint(codePoint)
                index += Character.charCount(codePoint)
            }
            // A name with nothing printable left falls back to "Android".
            return builder.toString().ifBlank { "Android" }
        }

        private fun String.utf8ByteLength(): Int = toByteArray(StandardCharsets.UTF_8).size

        /**
         * JvmName is needed because this extension and encodeBase64Url(bytes) would otherwise
         * share one JVM signature.
         */
        @JvmName("encodeBytesBase64Url")
        private fun ByteArray.encodeBase64Url(): String = encodeBase64Url(this)
    }
}
