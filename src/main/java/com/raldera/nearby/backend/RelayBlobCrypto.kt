/*
 * Encrypts photo files for the relay with a fresh random AES-GCM key and nonce per message, and
 * persists that key so it survives a restart. createAndStore saves the descriptor under the
 * message id, and addDescriptor places it in the photo body JSON. encrypt writes the ciphertext to
 * a cache file and hashes it for upload. The receiver rebuilds the descriptor with
 * descriptorFromPhotoBody and calls decrypt. Both directions build the same associated data from
 * three ids, so these must be passed identically and in the same order.
 */
package com.raldera.nearby.backend

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Keys for photo blobs sent through the internet relay. Each outgoing photo gets its own AES-256-GCM
 * key and nonce, kept until the photo is acknowledged and carried to the recipient inside the
 * end-to-end encrypted photo body. The blob is bound to its envelope, sender and recipient.
 */
class RelayBlobCrypto(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val temporary = File(appContext.cacheDir, "relay_blobs")
    private val random = SecureRandom()

    fun createAndStore(messageId: String): RelayBlobDescriptor {
        val descriptor = RelayBlobDescriptor(
            version = VERSION,
            algorithm = ALGORITHM,
            key = ByteArray(KEY_BYTES).also(random::nextBytes),
            nonce = ByteArray(NONCE_BYTES).also(random::nextBytes),
        )
        // commit() writes synchronously and reports failure, so the key is on disk before it can
        // be used. A failed save throws IllegalStateException.
        check(preferences.edit().putString(messageId, toJson(descriptor).toString()).commit()) {
            "Relay blob key could not be saved"
        }
        return descriptor
    }

    fun stored(messageId: String): RelayBlobDescriptor? =
        preferences.getString(messageId, null)?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }

    fun remove(messageId: String) {
        // apply() writes in the background, so the removal's outcome is not reported.
        preferences.edit().remove(messageId).apply()
    }

    fun addDescriptor(body: JSONObject, descriptor: RelayBlobDescriptor) {
        body.put(KEY_RELAY_BLOB, toJson(descriptor))
    }

    fun descriptorFromPhotoBody(body: JSONObject): RelayBlobDescriptor? =
        body.optJSONObject(KEY_RELAY_BLOB)?.let { runCatching { fromJson(it) }.getOrNull() }

    internal fun encrypt(
        source: File,
        messageId: String,
        senderId: String,
        recipientId: String,
        descriptor: RelayBlobDescriptor,
    ): EncryptedRelayBlob {
        // The plaintext is read whole into memory, within the 8 MiB limit. GCM appends a 16-byte
        // tag, so the output is 16 bytes longer than the source.
        require(source.isFile && source.length() in 1..MAX_BLOB_BYTES) { "Invalid relay blob source" }
        val ciphertext = cipher(Cipher.ENCRYPT_MODE, descriptor, messageId, senderId, recipientId)
            .doFinal(source.readBytes())
        temporary.mkdirs()
        val file = File.createTempFile("relay-upload-", ".gcm", temporary)
        file.writeBytes(ciphertext)
        // The hash covers the ciphertext, which is what is uploaded, not the photo. The caller
        // removes the file with discardTemporary.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(ciphertext).joinToString("") { "%02x".format(it) }
        return EncryptedRelayBlob(file, sha256)
    }

    /** Throws when the blob was not made for this envelope, sender and recipient, or was altered. */
    fun decrypt(
        source: File,
        destination: File,
        wrapperEnvelopeId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        descriptor: RelayBlobDescriptor,
    ) {
        // Accepts 17 bytes up to 8 MiB plus 16, the sizes encrypt can produce. doFinal throws on a
        // wrong key, altered bytes or different ids, and destination is written only after it
        // succeeds.
        require(source.isFile && source.length() in TAG_BYTES + 1..MAX_BLOB_BYTES + TAG_BYTES) { "Invalid relay blob" }
        val plaintext = cipher(Cipher.DECRYPT_MODE, descriptor, wrapperEnvelopeId, senderDeviceId, recipientDeviceId)
            .doFinal(source.readBytes())
        destination.writeBytes(plaintext)
    }

    fun discardTemporary(file: File) {
        // Only files directly inside relay_blobs are deleted.
        if (file.parentFile?.canonicalFile == temporary.canonicalFile) file.delete()
    }

    private fun cipher(
        mode: Int,
        descriptor: RelayBlobDescriptor,
        envelopeId: String,
        senderId: String,
        recipientId: String,
    ): Cipher = Cipher.getInstance(TRANSFORMATION).apply {
        init(mode, SecretKeySpec(descriptor.key, "AES"), GCMParameterSpec(TAG_BITS, descriptor.nonce))
        val binding = ByteArrayOutputStream()
        // Associated data is the fixed prefix, then each id as a 4-byte big-endian length followed
        // by its UTF-8 bytes. The lengths keep the ids apart, so ("ab","c") and ("a","bc") differ.
        DataOutputStream(binding).use { output ->
            output.write(AAD_PREFIX)
            for (value in listOf(envelopeId, senderId, recipientId)) {
                val bytes = value.toByteArray(Charsets.UTF_8)
                output.writeInt(bytes.size)
                output.write(bytes)
            }
        }
        updateAAD(binding.toByteArray())
    }

    private fun toJson(descriptor: RelayBlobDescriptor): JSONObject = JSONObject()
        .put("version", descriptor.version)
        .put("algorithm", descriptor.algorithm)
        .put("key", encoder.encodeToString(descriptor.key))
        .put("nonce", encoder.encodeToString(descriptor.nonce))

    private fun fromJson(json: JSONObject): RelayBlobDescriptor {
        val descriptor = RelayBlobDescriptor(
            version = json.getInt("version"),
            algorithm = json.getString("algorithm"),
            key = decoder.decode(json.getString("key")),
            nonce = decoder.decode(json.getString("nonce")),
        )
        // These require failures surface as null through the runCatching callers.
        require(descriptor.version == VERSION && descriptor.algorithm == ALGORITHM)
        require(descriptor.key.size == KEY_BYTES && descriptor.nonce.size == NONCE_BYTES)
        return descriptor
    }

    private companion object {
        const val PREFERENCES_NAME = "offgrid_relay_blob_keys"
        const val KEY_RELAY_BLOB = "relayBlob"
        const val VERSION = 1
        const val ALGORITHM = "AES-256-GCM"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BYTES = 32
        const val NONCE_BYTES = 12
        const val TAG_BITS = 128
        const val TAG_BYTES = 16L
        const val MAX_BLOB_BYTES = 8L * 1024 * 1024
        val AAD_PREFIX = "OFFGRID-RELAY-BLOB-V1\u0000".toByteArray(Charsets.UTF_8)
        /**
         * URL-safe Base64 without padding; the decoder also accepts unpadded input.
         */
        val encoder: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        val decoder: Base64.Decoder = Base64.getUrlDecoder()
    }
}
