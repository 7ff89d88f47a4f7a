/*
 * Builds, serializes, parses, signs, verifies and optionally end-to-end encrypts the JSON packet
 * envelopes that peers exchange. Outgoing packets go through create, or createHello for the
 * handshake. These check the plaintext body, can seal it with the recipient's HPKE key into an
 * encrypted wrapper, sign a binary canonical form of the envelope and serialize it with encode.
 * Incoming bytes go through decode for structural checks, then verify or verifyHello for the
 * signature, then body or a typed accessor, which decrypts when needed and reruns the per-type
 * rules. Validation failures surface as IllegalArgumentException, except in verify, verifyHello
 * and isEndToEndEncrypted, which return false or null instead.
 */
package com.raldera.nearby.backend

import com.raldera.nearby.call.CallSignalCodec
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class keeps no state of its own; it relies on two collaborators. identityManager supplies
 * the local profile, signing, verification and the mapping from a public key to a device ID.
 * e2eeManager is optional. Without it, create throws when given a recipient encryption key, body
 * throws on encrypted packets, and encryption keys are checked only by decoded length.
 * Wrapper-level checks of encrypted bodies still work without it, because they use static
 * E2eeManager helpers.
 */
class ProtocolCodec(
    private val identityManager: IdentityManager,
    private val e2eeManager: E2eeManager? = null
) {
    /**
     * Builds a signed non-HELLO envelope under the local device ID. A caller-supplied id must be
     * canonical lowercase UUID text, or canonicalUuid throws. When a non-blank recipient
     * encryption key is given, the body is sealed and replaced before signing, so the signature
     * covers the ciphertext wrapper rather than the plaintext. The returned bytes are exactly what
     * encode produces for the returned envelope.
     */
    fun create(
        type: PacketType,
        recipientId: String?,
        body: JSONObject,
        id: String = UUID.randomUUID().toString(),
        createdAt: Long = System.currentTimeMillis(),
        recipientEncryptionPublicKey: String? = null
    ): EncodedEnvelope {
        // HELLO must mix the connection auth token into its signature, and this path has no token.
        require(type != PacketType.Hello) { "Use createHello() for token-bound HELLO packets" }
        // The signature starts empty because validateEnvelopeShape with requireSignature = false
        // demands an empty string, and signing needs every other field fixed first.
        val unsigned = WireEnvelope(
            version = PROTOCOL_VERSION,
            id = canonicalUuid(id),
            type = type,
            senderId = identityManager.profile.deviceId,
            recipientId = recipientId,
            createdAt = createdAt,
            body = body.toString(),
            signature = ""
        )
        validateEnvelopeShape(unsigned, requireSignature = false)
        // Plaintext rules are checked before sealing; once the body is encrypted, only the
        // recipient can rerun them, inside body().
        validateBody(unsigned, body)

        // A null or blank key means the packet is sent in the clear.
        val recipientKey = recipientEncryptionPublicKey?.takeIf { it.isNotBlank() }
        val protectedEnvelope = if (recipientKey == null) {
            unsigned
        } else {
            val manager = requireNotNull(e2eeManager) { "E2EE manager is unavailable" }
            // The key ID goes both into the wrapper and into the HPKE context, so a receiver can
            // reject a packet sealed for another key before trying to decrypt it.
            val recipientKeyId = E2eeManager.publicKeyId(recipientKey)
            // The context bytes bind the ciphertext to this envelope's version, id, type, sender,
            // recipient and timestamp, so the ciphertext fails to open if placed under a different
            // header.
            val ciphertext = manager.encrypt(
                recipientPublicKey = recipientKey,
                plaintext = unsigned.body.toByteArray(Charsets.UTF_8),
                contextInfo = e2eeContextBytes(unsigned, recipientKeyId)
            )
            unsigned.copy(
                body = JSONObject()
                    .put(KEY_ENCRYPTED, true)
                    .put(KEY_CRYPTO_SUITE, "HPKE_X25519_HKDF_SHA256_AES256_GCM")
                    .put(KEY_RECIPIENT_KEY_ID, recipientKeyId)
                    .put(KEY_CIPHERTEXT, E2eeManager.encode(ciphertext))
                    .toString()
            )
        }
        // The shape is checked again because the Base64 ciphertext makes the wrapper larger than
        // the plaintext and may exceed MAX_BODY_BYTES. validateWireBody then refuses to seal any
        // type in PLAINTEXT_ONLY_TYPES; for a plaintext body it just reruns validateBody.
        validateEnvelopeShape(protectedEnvelope, requireSignature = false)
        validateWireBody(protectedEnvelope, JSONObject(protectedEnvelope.body))
        // The envelope is signed last, over a domain prefix plus the binary canonical form, so
        // every header field and the final body string are covered.
        val envelope = protectedEnvelope.copy(
            signature = identityManager.sign(normalEnvelopeSigningBytes(protectedEnvelope))
        )
        return EncodedEnvelope(envelope, encode(envelope))
    }

    /**
     * Builds the handshake packet carrying the local display name, signing key, encryption key and
     * capabilities, which are sorted so their order does not depend on set iteration. The id and
     * timestamp are always generated here, the recipient may be null, and the body is never
     * encrypted.
     */
    fun createHello(recipientId: String?, rawAuthToken: ByteArray): EncodedEnvelope {
        validateRawAuthToken(rawAuthToken)
        val profile = identityManager.profile
        val body = JSONObject()
            .put(KEY_DISPLAY_NAME, profile.displayName)
            .put(KEY_PUBLIC_KEY, profile.publicKey)
            .put(KEY_ENCRYPTION_PUBLIC_KEY, profile.encryptionPublicKey)
            .put(KEY_CAPABILITIES, JSONArray().also { array ->
                profile.capabilities.sorted().forEach(array::put)
            })
        val unsigned = WireEnvelope(
            version = PROTOCOL_VERSION,
            id = UUID.randomUUID().toString(),
            type = PacketType.Hello,
            senderId = profile.deviceId,
            recipientId = recipientId,
            createdAt = System.currentTimeMillis(),
            body = body.toString(),
            signature = ""
        )
        validateEnvelopeShape(unsigned, requireSignature = false)
        // This runs the Hello rules in validateBody. Among them, publicKey must derive to this
        // device ID, and an e2ee-hpke-v1 capability must come with an encryption key.
        validateWireBody(unsigned, body)
        // The signed bytes include a SHA-256 of the auth token, and the token itself is never
        // sent, so only a peer holding the same token can check the signature in verifyHello.
        val envelope = unsigned.copy(
            signature = identityManager.sign(helloSigningBytes(unsigned, rawAuthToken))
        )
        return EncodedEnvelope(envelope, encode(envelope))
    }

    /**
     * Serializes a signed envelope to UTF-8 JSON and refuses unsigned or malformed ones. The body
     * travels as a JSON string, not a nested object, so the receiver gets back exactly the
     * characters that were signed. Re-serializing a JSONObject could change key order or spacing.
     * A null recipient is written as JSON null, because decode requires the key to be present.
     */
    fun encode(envelope: WireEnvelope): ByteArray {
        validateEnvelopeShape(envelope, requireSignature = true)
        validateWireBody(envelope, JSONObject(envelope.body))
        val json = JSONObject()
            .put(KEY_VERSION, envelope.version)
            .put(KEY_ID, envelope.id)
            .put(KEY_TYPE, envelope.type.name)
            .put(KEY_SENDER_ID, envelope.senderId)
            .put(KEY_RECIPIENT_ID, envelope.recipientId ?: JSONObject.NULL)
            .put(KEY_CREATED_AT, envelope.createdAt)
            .put(KEY_BODY, envelope.body)
            .put(KEY_SIGNATURE, envelope.signature)
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // Checked separately from MAX_BODY_BYTES: embedding the body as a string adds a backslash
        // before each of its quotes, and the header fields add more bytes on top.
        require(bytes.size <= MAX_PACKET_BYTES) { "Packet exceeds $MAX_PACKET_BYTES bytes" }
        return bytes
    }

    /**
     * Parses raw bytes into a WireEnvelope and checks its shape, signature encoding and wire body.
     * It does not verify the signature, so callers still need verify or verifyHello. The size
     * limits are checked before any parsing.
     */
    fun decode(bytes: ByteArray): WireEnvelope {
        require(bytes.isNotEmpty()) { "Packet is empty" }
        require(bytes.size <= MAX_PACKET_BYTES) { "Packet exceeds $MAX_PACKET_BYTES bytes" }
        return try {
            // Strict decoding rejects malformed UTF-8 instead of silently replacing it with
            // substitute characters.
            val json = JSONObject(decodeUtf8Strict(bytes))
            // The recipientId key must exist. An explicit JSON null becomes a null recipient,
            // which validateEnvelopeShape then accepts only for HELLO.
            require(json.has(KEY_RECIPIENT_ID)) { "recipientId is required" }
            val envelope = WireEnvelope(
                version = json.requiredInt(KEY_VERSION),
                id = json.requiredString(KEY_ID),
                type = PacketType.valueOf(json.requiredString(KEY_TYPE)),
                senderId = json.requiredString(KEY_SENDER_ID),
                recipientId = if (json.isNull(KEY_RECIPIENT_ID)) {
                    null
                } else {
                    json.requiredString(KEY_RECIPIENT_ID)
                },
                createdAt = json.requiredLong(KEY_CREATED_AT),
                body = json.requiredString(KEY_BODY),
                signature = json.requiredString(KEY_SIGNATURE)
            )
            validateEnvelopeShape(envelope, requireSignature = true)
            validateWireBody(envelope, JSONObject(envelope.body))
            envelope
        } catch (throwable: Exception) {
            // Argument errors already carry a precise message and are rethrown. Anything else,
            // such as a JSONException from bad JSON, is wrapped so callers only need to catch
            // IllegalArgumentException.
            if (throwable is IllegalArgumentException) throw throwable
            throw IllegalArgumentException("Malformed protocol packet", throwable)
        }
    }

    /**
     * Returns the validated plaintext body: a plain body is parsed directly, and an encrypted one
     * is opened with the local HPKE key. validateBody runs on the result either way, so the typed
     * accessors below can read fields without rechecking their types or ranges.
     */
    fun body(envelope: WireEnvelope): JSONObject {
        validateEnvelopeShape(envelope, requireSignature = true)
        return try {
            val outer = JSONObject(envelope.body)
            val body = if (outer.isEncryptedBody()) {
                val manager = requireNotNull(e2eeManager) { "Encrypted packet cannot be opened" }
                val recipientKeyId = outer.requiredString(KEY_RECIPIENT_KEY_ID)
                // Comparing key IDs first gives a clear error for a packet sealed to a different
                // key, rather than a generic decryption failure.
                require(recipientKeyId == manager.publicKeyId) {
                    "Packet targets a different encryption key"
                }
                // The context is rebuilt from the received header exactly as create built it, so
                // altering any bound header field makes decryption fail. The decode cap of 49152
                // matches the bound that validateWireBody enforces.
                val plaintext = manager.decrypt(
                    ciphertext = E2eeManager.decode(outer.requiredString(KEY_CIPHERTEXT), 49152),
                    contextInfo = e2eeContextBytes(envelope, recipientKeyId)
                )
                // Decrypted bytes get the same strict UTF-8 check as raw packets.
                JSONObject(decodeUtf8Strict(plaintext))
            } else {
                outer
            }
            validateBody(envelope, body)
            body
        } catch (throwable: Exception) {
            if (throwable is IllegalArgumentException) throw throwable
            throw IllegalArgumentException("Malformed ${envelope.type} body", throwable)
        }
    }

    /**
     * Reports whether the packet carries a well-formed encrypted wrapper, without decrypting it.
     * Any validation failure gives false instead of throwing, and a version 1 envelope always
     * gives false.
     */
    fun isEndToEndEncrypted(envelope: WireEnvelope): Boolean = runCatching {
        validateEnvelopeShape(envelope, requireSignature = true)
        val body = JSONObject(envelope.body)
        validateWireBody(envelope, body)
        envelope.version >= 2 && body.isEncryptedBody()
    }.getOrDefault(false)

    /**
     * Each typed accessor checks the packet type, then reads from body(), which has already
     * enforced that type's rules. Here, for example, width and height are already within
     * MAX_PHOTO_SIDE and the hash is already lowercase hex.
     */
    fun photoSpec(envelope: WireEnvelope): PhotoSpec {
        require(envelope.type == PacketType.Photo) { "Expected photo metadata" }
        val body = body(envelope)
        return PhotoSpec(
            messageId = body.requiredString(KEY_MESSAGE_ID),
            mimeType = body.requiredString(KEY_MIME_TYPE),
            byteSize = body.requiredLong(KEY_BYTE_SIZE),
            sha256 = body.requiredString(KEY_SHA256),
            width = body.requiredInt(KEY_WIDTH),
            height = body.requiredInt(KEY_HEIGHT)
        )
    }

    fun photoTransferBinding(envelope: WireEnvelope): PhotoTransferBinding {
        require(envelope.type == PacketType.PhotoTransfer) { "Expected photo transfer binding" }
        val body = body(envelope)
        return PhotoTransferBinding(
            messageId = body.requiredString(KEY_MESSAGE_ID),
            payloadId = body.requiredString(KEY_PAYLOAD_ID).toLong(),
            byteSize = body.requiredLong(KEY_BYTE_SIZE),
            sha256 = body.requiredString(KEY_SHA256)
        )
    }

    fun meshRelayPacket(envelope: WireEnvelope): MeshRelayPacket {
        require(envelope.type == PacketType.MeshRelay) { "Expected mesh relay packet" }
        val body = body(envelope)
        return MeshRelayPacket(
            originEnvelopeBytes = decodeMeshEnvelope(body.requiredString(KEY_ORIGIN_ENVELOPE)),
            originPublicKey = body.requiredString(KEY_ORIGIN_PUBLIC_KEY),
            hopCount = body.requiredInt(KEY_HOP_COUNT),
            expiresAt = body.requiredLong(KEY_EXPIRES_AT)
        )
    }

    fun meshFileTransferBinding(envelope: WireEnvelope): MeshFileTransferBinding {
        require(envelope.type == PacketType.MeshFileTransfer) { "Expected mesh FILE binding" }
        val body = body(envelope)
        return MeshFileTransferBinding(
            originId = body.requiredString(KEY_ORIGIN_ID),
            envelopeId = body.requiredString(KEY_ENVELOPE_ID),
            payloadId = body.requiredString(KEY_PAYLOAD_ID).toLong(),
            byteSize = body.requiredLong(KEY_BYTE_SIZE),
            sha256 = body.requiredString(KEY_SHA256)
        )
    }

    fun meshHopAck(envelope: WireEnvelope): MeshHopAck {
        require(envelope.type == PacketType.MeshHopAck) { "Expected mesh hop acknowledgement" }
        val body = body(envelope)
        return MeshHopAck(
            originId = body.requiredString(KEY_ORIGIN_ID),
            envelopeId = body.requiredString(KEY_ENVELOPE_ID)
        )
    }

    fun diagnosticPingId(envelope: WireEnvelope): String {
        require(
            envelope.type == PacketType.DiagnosticPing ||
                envelope.type == PacketType.DiagnosticPong
        ) { "Expected diagnostic ping packet" }
        // The ping ID is checked as a canonical UUID once more; the body value itself is what gets
        // returned.
        return body(envelope).requiredString(KEY_PING_ID).also(::canonicalUuid)
    }

    fun findRequestPacket(envelope: WireEnvelope): FindRequestPacket {
        require(envelope.type == PacketType.FindRequest) { "Expected find request" }
        val body = body(envelope)
        return FindRequestPacket(
            sessionId = body.requiredString(KEY_SESSION_ID),
            expiresAt = body.requiredLong(KEY_EXPIRES_AT)
        )
    }

    fun findResponsePacket(envelope: WireEnvelope): FindResponsePacket {
        require(envelope.type == PacketType.FindResponse) { "Expected find response" }
        val body = body(envelope)
        return FindResponsePacket(
            sessionId = body.requiredString(KEY_SESSION_ID),
            decision = FindDecision.valueOf(body.requiredString(KEY_DECISION))
        )
    }

    fun uwbOfferPacket(envelope: WireEnvelope): UwbOfferPacket {
        require(envelope.type == PacketType.UwbOffer) { "Expected UWB offer" }
        val body = body(envelope)
        return UwbOfferPacket(
            sessionId = body.requiredString(KEY_SESSION_ID),
            controllerAddress = decodeCanonicalBytes(body.requiredString(KEY_CONTROLLER_ADDRESS)),
            channel = body.requiredInt(KEY_CHANNEL),
            preambleIndex = body.requiredInt(KEY_PREAMBLE_INDEX),
            rangingSessionId = body.requiredInt(KEY_RANGING_SESSION_ID),
            configType = body.requiredInt(KEY_CONFIG_TYPE),
            sessionKey = decodeCanonicalBytes(body.requiredString(KEY_SESSION_KEY))
        )
    }

    fun uwbAnswerPacket(envelope: WireEnvelope): UwbAnswerPacket {
        require(envelope.type == PacketType.UwbAnswer) { "Expected UWB answer" }
        val body = body(envelope)
        return UwbAnswerPacket(
            sessionId = body.requiredString(KEY_SESSION_ID),
            controleeAddress = decodeCanonicalBytes(
                body.requiredString(KEY_CONTROLEE_ADDRESS)
            )
        )
    }

    fun findStopPacket(envelope: WireEnvelope): FindStopPacket {
        require(envelope.type == PacketType.FindStop) { "Expected find stop" }
        val body = body(envelope)
        return FindStopPacket(
            sessionId = body.requiredString(KEY_SESSION_ID),
            reason = body.requiredString(KEY_REASON)
        )
    }

    /**
     * Checks a non-HELLO signature against the given key and returns false rather than throwing.
     * The key must derive to envelope.senderId, so a valid signature under some other key is still
     * refused, and the signature must cover normalEnvelopeSigningBytes. HELLO always fails here,
     * because its signed bytes include the auth-token hash.
     */
    fun verify(envelope: WireEnvelope, publicKey: String): Boolean {
        if (envelope.type == PacketType.Hello) return false
        return runCatching {
            validateEnvelopeShape(envelope, requireSignature = true)
            validateWireBody(envelope, JSONObject(envelope.body))
            identityManager.deviceIdForPublicKey(publicKey) == envelope.senderId &&
                identityManager.verify(
                    publicKey = publicKey,
                    payload = normalEnvelopeSigningBytes(envelope),
                    signature = envelope.signature
                )
        }.getOrDefault(false)
    }

    /**
     * Authenticates a HELLO and returns the sender's profile, or null on any failure. The
     * recipient must be absent or be this device, and the body key must derive to senderId. The
     * signature must cover the hash of the token held locally, so a HELLO signed for one
     * connection does not verify against a connection with a different token.
     */
    fun verifyHello(envelope: WireEnvelope, rawAuthToken: ByteArray): LocalProfile? = runCatching {
        validateRawAuthToken(rawAuthToken)
        require(envelope.type == PacketType.Hello) { "Expected HELLO" }
        require(envelope.recipientId == null || envelope.recipientId == identityManager.profile.deviceId) {
            "HELLO is addressed to another identity"
        }
        validateEnvelopeShape(envelope, requireSignature = true)
        val body = JSONObject(envelope.body)
        validateWireBody(envelope, body)
        val displayName = body.requiredString(KEY_DISPLAY_NAME)
        val publicKey = body.requiredString(KEY_PUBLIC_KEY)
        val expectedDeviceId = identityManager.deviceIdForPublicKey(publicKey)
        require(expectedDeviceId == envelope.senderId) { "HELLO identity does not match its key" }
        require(
            identityManager.verify(
                publicKey = publicKey,
                payload = helloSigningBytes(envelope, rawAuthToken),
                signature = envelope.signature
            )
        ) { "Invalid HELLO signature" }
        LocalProfile(
            deviceId = expectedDeviceId,
            displayName = displayName,
            publicKey = publicKey,
            encryptionPublicKey = body.optString(KEY_ENCRYPTION_PUBLIC_KEY),
            capabilities = parseCapabilities(body)
        )
    }.getOrNull()

    /**
     * The version-specific domain prefix keeps normal-envelope signatures distinct from HELLO
     * signatures and from the other protocol version, so one kind cannot be accepted as another.
     */
    private fun normalEnvelopeSigningBytes(envelope: WireEnvelope): ByteArray =
        envelopeDomain(envelope.version) + canonicalUnsignedBytes(envelope)

    // HELLO signatures are bound to the Nearby connection through a hash of its auth token.
    private fun helloSigningBytes(envelope: WireEnvelope, rawAuthToken: ByteArray): ByteArray {
        // Layout: the HELLO domain, then the 32-byte SHA-256 of the token, then the canonical
        // envelope bytes.
        validateRawAuthToken(rawAuthToken)
        return helloDomain(envelope.version) +
            sha256(rawAuthToken) +
            canonicalUnsignedBytes(envelope)
    }

    /**
     * Produces the fixed binary layout that all signatures cover, independent of JSON formatting:
     * 2-byte version, the UUID as two 8-byte longs, a 1-byte type code, the length-prefixed sender
     * ID, a presence flag with the optional recipient, the 8-byte timestamp and the
     * length-prefixed body. With a recipient and body {}, the size is 2+16+1+36+1+36+8+6 = 106
     * bytes. The signature itself is not included.
     */
    private fun canonicalUnsignedBytes(envelope: WireEnvelope): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { output ->
            output.writeShort(envelope.version)
            val uuid = UUID.fromString(envelope.id)
            output.writeLong(uuid.mostSignificantBits)
            output.writeLong(uuid.leastSignificantBits)
            output.writeByte(wireCode(envelope.type))
            output.writeLengthPrefixed(decodeDeviceId(envelope.senderId))
            val recipientId = envelope.recipientId
            // The presence flag keeps the layout without a recipient distinct from every layout
            // that has one.
            output.writeBoolean(recipientId != null)
            if (recipientId != null) {
                output.writeLengthPrefixed(decodeDeviceId(recipientId))
            }
            output.writeLong(envelope.createdAt)
            output.writeLengthPrefixed(envelope.body.toByteArray(Charsets.UTF_8))
        }
        return buffer.toByteArray()
    }

    /**
     * Checks the header fields and size limits that every type shares, without looking inside the
     * body. requireSignature = true demands a non-empty canonical Base64 URL signature of at most
     * MAX_SIGNATURE_BYTES. false demands an empty string, which is the state create and
     * createHello are in before signing.
     */
    private fun validateEnvelopeShape(envelope: WireEnvelope, requireSignature: Boolean) {
        require(envelope.version in MIN_PROTOCOL_VERSION..PROTOCOL_VERSION) {
            "Unsupported protocol version"
        }
        // Only the exact lowercase text that UUID.toString produces passes, so the same UUID in
        // uppercase is rejected and each id has a single accepted spelling.
        require(canonicalUuid(envelope.id) == envelope.id) { "Envelope ID must be canonical UUID" }
        // decodeDeviceId throws unless the ID is canonical Base64 URL for exactly 32 bytes; the
        // decoded bytes are discarded here.
        decodeDeviceId(envelope.senderId)
        envelope.recipientId?.let(::decodeDeviceId)
        require(envelope.type == PacketType.Hello || envelope.recipientId != null) {
            "Recipient is required for ${envelope.type}"
        }
        require(envelope.createdAt > 0) { "Invalid packet timestamp" }
        val bodySize = envelope.body.toByteArray(Charsets.UTF_8).size
        // Two bytes is the smallest possible JSON object, {}.
        require(bodySize in 2..MAX_BODY_BYTES) { "Invalid body size" }
        if (requireSignature) {
            val signature = IdentityManager.decodeBase64Url(envelope.signature)
            require(signature.isNotEmpty() && signature.size <= MAX_SIGNATURE_BYTES) {
                "Invalid signature length"
            }
            // The round trip rejects other textual encodings of the same signature bytes.
            require(IdentityManager.encodeBase64Url(signature) == envelope.signature) {
                "Signature is not canonical Base64 URL"
            }
        } else {
            require(envelope.signature.isEmpty()) { "Unsigned envelope unexpectedly has a signature" }
        }
    }

    /**
     * Validates the body as it appears on the wire. A plaintext body gets the full per-type rules.
     * An encrypted wrapper can only be checked structurally: protocol v2 or later, a type outside
     * PLAINTEXT_ONLY_TYPES, the fixed suite name, a 32-byte key ID, and 1 to 49152 bytes of
     * ciphertext. body() checks the plaintext inside later.
     */
    private fun validateWireBody(envelope: WireEnvelope, body: JSONObject) {
        if (!body.isEncryptedBody()) {
            validateBody(envelope, body)
            return
        }
        require(envelope.version >= 2) { "Encrypted bodies require protocol v2" }
        require(envelope.type !in PLAINTEXT_ONLY_TYPES) { "${envelope.type} cannot be encrypted" }
        require(body.opt(KEY_ENCRYPTED) == true) { "Invalid encryption marker" }
        require(body.requiredString(KEY_CRYPTO_SUITE) == "HPKE_X25519_HKDF_SHA256_AES256_GCM") {
            "Unsupported encryption suite"
        }
        // Decoding is capped at 32 bytes and must yield exactly 32, the size that e2eeContextBytes
        // writes for the key ID.
        require(E2eeManager.decode(body.requiredString(KEY_RECIPIENT_KEY_ID), 32).size == 32) {
            "Invalid recipient encryption key ID"
        }
        val ciphertextSize = E2eeManager.decode(
            body.requiredString(KEY_CIPHERTEXT),
            49152
        ).size
        require(ciphertextSize in 1..49152) { "Invalid encrypted body" }
    }

    /**
     * Only a JSON boolean true counts; the string "true" or the number 1 leaves the body treated
     * as plaintext.
     */
    private fun JSONObject.isEncryptedBody(): Boolean = opt(KEY_ENCRYPTED) == true

    /**
     * Enforces the per-type plaintext rules, both before sealing in create and after opening in
     * body. Every type first passes validateEmbeddedProfile. The when covers every PacketType, so
     * adding a type requires a branch here. Failures come from require or from parsers such as
     * UUID.fromString and valueOf.
     */
    private fun validateBody(envelope: WireEnvelope, body: JSONObject) {
        validateEmbeddedProfile(envelope, body)
        when (envelope.type) {
            PacketType.Hello,
            PacketType.Profile -> {
                // Name and key must be present as strings; capabilities and the encryption key are
                // optional but are validated when present.
                require(body.hasString(KEY_DISPLAY_NAME) && body.hasString(KEY_PUBLIC_KEY)) {
                    "Profile is incomplete"
                }
                validateCapabilities(body)
                validateEncryptionProfile(body)
            }
            PacketType.FriendRequest -> {
                // The body's own ID must equal the envelope id, which ties the application-level
                // ID to the signed header.
                body.requireMatchingId(KEY_REQUEST_ID, envelope.id)
                validateShortText(body.requiredString(KEY_MESSAGE), allowEmpty = true)
            }
            PacketType.FriendResponse -> {
                canonicalUuid(body.requiredString(KEY_REQUEST_ID))
                // Only a JSON boolean is accepted; the string "true" fails.
                require(body.opt(KEY_ACCEPTED) is Boolean) { "accepted must be a Boolean" }
            }
            PacketType.FriendRemove -> Unit
            PacketType.Knock -> {
                body.requireMatchingId(KEY_KNOCK_ID, envelope.id)
                validateShortText(body.requiredString(KEY_MESSAGE), allowEmpty = false)
                require(body.opt(KEY_URGENT) is Boolean) { "urgent must be a Boolean" }
            }
            PacketType.Message -> {
                body.requireMatchingId(KEY_MESSAGE_ID, envelope.id)
                validateMessageText(body.requiredString(KEY_TEXT))
            }
            PacketType.Ack -> canonicalUuid(body.requiredString(KEY_ENVELOPE_ID))
            PacketType.Photo -> {
                body.requireMatchingId(KEY_MESSAGE_ID, envelope.id)
                validatePhotoMetadata(body)
            }
            PacketType.PhotoTransfer -> {
                canonicalUuid(body.requiredString(KEY_MESSAGE_ID))
                val payloadId = body.requiredString(KEY_PAYLOAD_ID)
                // Rejects non-canonical decimal forms such as "007" or "+7". Non-numeric text
                // throws NumberFormatException, which is an IllegalArgumentException.
                require(payloadId.toLong().toString() == payloadId) { "payloadId is not canonical" }
                validatePhotoSizeAndHash(body)
            }
            PacketType.FindRequest -> {
                body.requireMatchingId(KEY_SESSION_ID, envelope.id)
                // expiresAt must be strictly after createdAt and at most 60,000 ms later. With
                // createdAt 1000, an expiresAt of 61000 passes and 61001 fails.
                val expiresAt = body.requiredLong(KEY_EXPIRES_AT)
                require(
                    expiresAt > envelope.createdAt &&
                        expiresAt - envelope.createdAt <= MAX_FIND_REQUEST_LIFETIME_MILLIS
                ) { "Invalid find request expiry" }
            }
            PacketType.FindResponse -> {
                canonicalUuid(body.requiredString(KEY_SESSION_ID))
                FindDecision.valueOf(body.requiredString(KEY_DECISION))
            }
            PacketType.UwbOffer -> {
                canonicalUuid(body.requiredString(KEY_SESSION_ID))
                val address = decodeCanonicalBytes(body.requiredString(KEY_CONTROLLER_ADDRESS))
                require(address.size == 2 || address.size == 8) { "Invalid UWB address" }
                require(body.requiredInt(KEY_CHANNEL) in 1..255) { "Invalid UWB channel" }
                require(body.requiredInt(KEY_PREAMBLE_INDEX) in 1..255) {
                    "Invalid UWB preamble"
                }
                require(body.requiredInt(KEY_RANGING_SESSION_ID) in 1..Int.MAX_VALUE) {
                    "Invalid UWB session ID"
                }
                val configType = body.requiredInt(KEY_CONFIG_TYPE)
                require(
                    configType == UWB_CONFIG_STATIC ||
                        configType == UWB_CONFIG_PROVISIONED
                ) { "Unsupported UWB security configuration" }
                // The expected key size depends on the config: 16 bytes for UWB_CONFIG_PROVISIONED
                // and 8 bytes for UWB_CONFIG_STATIC.
                val keySize = if (configType == UWB_CONFIG_PROVISIONED) 16 else 8
                require(
                    decodeCanonicalBytes(body.requiredString(KEY_SESSION_KEY)).size == keySize
                ) { "Invalid UWB session key" }
            }
            PacketType.UwbAnswer -> {
                canonicalUuid(body.requiredString(KEY_SESSION_ID))
                val address = decodeCanonicalBytes(body.requiredString(KEY_CONTROLEE_ADDRESS))
                require(address.size == 2 || address.size == 8) { "Invalid UWB address" }
            }
            PacketType.FindStop -> {
                canonicalUuid(body.requiredString(KEY_SESSION_ID))
                validateShortText(body.requiredString(KEY_REASON), allowEmpty = true)
            }
            PacketType.MeshRelay -> {
                // The relayed envelope must be canonical Base64 URL within the size caps; its
                // contents are not parsed here.
                decodeMeshEnvelope(body.requiredString(KEY_ORIGIN_ENVELOPE))
                identityManager.deviceIdForPublicKey(body.requiredString(KEY_ORIGIN_PUBLIC_KEY))
                require(body.requiredInt(KEY_HOP_COUNT) in 1..MAX_MESH_HOPS) {
                    "Invalid mesh hop count"
                }
                require(body.requiredLong(KEY_EXPIRES_AT) > 0) { "Invalid mesh expiry" }
            }
            PacketType.MeshFileTransfer -> {
                decodeDeviceId(body.requiredString(KEY_ORIGIN_ID))
                canonicalUuid(body.requiredString(KEY_ENVELOPE_ID))
                val payloadId = body.requiredString(KEY_PAYLOAD_ID)
                require(payloadId.toLong().toString() == payloadId) {
                    "payloadId is not canonical"
                }
                validatePhotoSizeAndHash(body)
            }
            PacketType.MeshHopAck -> {
                decodeDeviceId(body.requiredString(KEY_ORIGIN_ID))
                canonicalUuid(body.requiredString(KEY_ENVELOPE_ID))
            }
            PacketType.DiagnosticPing,
            PacketType.DiagnosticPong -> {
                canonicalUuid(body.requiredString(KEY_PING_ID))
            }
            PacketType.RelayPermit -> {
                canonicalUuid(body.requiredString("permitId"))
                // The issuer and subject must equal the envelope sender and recipient, so the
                // signed header fixes who issued the permit and to whom.
                require(body.requiredString("issuerId") == envelope.senderId) {
                    "Relay permit issuer does not match sender"
                }
                require(body.requiredString("subjectId") == envelope.recipientId) {
                    "Relay permit subject does not match recipient"
                }
                RelayPermitScope.valueOf(body.requiredString("scope"))
                // The body must also carry its own string signature field, stored under the same
                // key name as the envelope signature.
                body.requiredString(KEY_SIGNATURE)
            }
            PacketType.RelayRevocation -> {
                canonicalUuid(body.requiredString("permitId"))
                require(body.requiredString("issuerId") == envelope.senderId) {
                    "Relay revocation issuer does not match sender"
                }
                require(body.requiredString("subjectId") == envelope.recipientId) {
                    "Relay revocation subject does not match recipient"
                }
                body.requiredString(KEY_SIGNATURE)
            }
            PacketType.CallSignal -> {
                // The decoded call signal must repeat the envelope's id, sender, recipient and
                // timestamp, so its fields cannot disagree with the signed header.
                val signal = CallSignalCodec.decode(body)
                require(signal.signalId == envelope.id) { "Call signal ID does not match envelope" }
                require(signal.senderId == envelope.senderId) {
                    "Call signal sender does not match envelope"
                }
                require(signal.recipientId == envelope.recipientId) {
                    "Call signal recipient does not match envelope"
                }
                require(signal.issuedAt == envelope.createdAt) {
                    "Call signal timestamp does not match envelope"
                }
            }
        }
    }

    /**
     * Each side must be 1 to 4096 and the pixel count at most 16,000,000. So 4000×4000 =
     * 16,000,000 passes, while 4096×4000 = 16,384,000 fails even though both sides are in range.
     */
    private fun validatePhotoMetadata(body: JSONObject) {
        validatePhotoSizeAndHash(body)
        require(body.requiredString(KEY_MIME_TYPE) in ALLOWED_PHOTO_MIME_TYPES) {
            "Unsupported photo type"
        }
        val width = body.requiredInt(KEY_WIDTH)
        val height = body.requiredInt(KEY_HEIGHT)
        require(width in 1..MAX_PHOTO_SIDE && height in 1..MAX_PHOTO_SIDE) {
            "Invalid photo dimensions"
        }
        require(width.toLong() * height.toLong() <= MAX_PHOTO_PIXELS) {
            "Photo dimensions are too large"
        }
    }

    /**
     * The size must be 1 byte to 8 MiB, and the hash exactly 64 lowercase hex characters;
     * uppercase hex is rejected.
     */
    private fun validatePhotoSizeAndHash(body: JSONObject) {
        val byteSize = body.requiredLong(KEY_BYTE_SIZE)
        require(byteSize in 1..MAX_PHOTO_BYTES) { "Invalid photo size" }
        val sha256 = body.requiredString(KEY_SHA256)
        require(sha256.length == 64 && sha256.all { it in '0'..'9' || it in 'a'..'f' }) {
            "Invalid photo hash"
        }
    }

    /**
     * Runs for every packet type. displayName and publicKey must both be present or both absent,
     * with JSON null counting as absent, and an encryption key is allowed only alongside them.
     * When present, the name must already be in IdentityManager's normalized form, and the key
     * must derive to envelope.senderId, so a body cannot carry another device's profile.
     */
    private fun validateEmbeddedProfile(envelope: WireEnvelope, body: JSONObject) {
        val hasName = body.has(KEY_DISPLAY_NAME) && !body.isNull(KEY_DISPLAY_NAME)
        val hasPublicKey = body.has(KEY_PUBLIC_KEY) && !body.isNull(KEY_PUBLIC_KEY)
        require(hasName == hasPublicKey) { "Profile name and key must be supplied together" }
        val hasEncryptionKey = body.has(KEY_ENCRYPTION_PUBLIC_KEY) &&
            !body.isNull(KEY_ENCRYPTION_PUBLIC_KEY)
        require(!hasEncryptionKey || hasName) { "Encryption key requires an embedded profile" }
        if (!hasName) return
        val displayName = body.requiredString(KEY_DISPLAY_NAME)
        require(IdentityManager.normalizeAndValidateDisplayName(displayName) == displayName) {
            "Display name is not canonical"
        }
        val publicKey = body.requiredString(KEY_PUBLIC_KEY)
        require(identityManager.deviceIdForPublicKey(publicKey) == envelope.senderId) {
            "Embedded profile key does not match sender"
        }
        if (hasEncryptionKey) {
            validateEncryptionPublicKey(body.requiredString(KEY_ENCRYPTION_PUBLIC_KEY))
        }
    }

    /**
     * A profile advertising e2ee-hpke-v1 must include a non-blank encryption key. A key sent
     * without that capability is still validated.
     */
    private fun validateEncryptionProfile(body: JSONObject) {
        val capabilities = parseCapabilities(body)
        val encryptionPublicKey = body.optString(KEY_ENCRYPTION_PUBLIC_KEY)
        require("e2ee-hpke-v1" !in capabilities || encryptionPublicKey.isNotBlank()) {
            "E2EE-capable profile is missing its encryption key"
        }
        if (encryptionPublicKey.isNotBlank()) {
            validateEncryptionPublicKey(encryptionPublicKey)
        }
    }

    /**
     * The key text is capped at 4096 characters before decoding. With an e2eeManager, the manager
     * judges the key; without one, only the decoded size is checked, which must be 32 bytes up to
     * MAX_PUBLIC_KEY_BYTES.
     */
    private fun validateEncryptionPublicKey(value: String) {
        require(value.length <= 4096) { "Encryption key is too large" }
        e2eeManager?.let {
            require(it.isValidPublicKey(value)) { "Invalid HPKE public key" }
        } ?: require(
            E2eeManager.decode(value, E2eeManager.MAX_PUBLIC_KEY_BYTES).size in 32..E2eeManager.MAX_PUBLIC_KEY_BYTES
        ) { "Invalid HPKE public key" }
    }

    /**
     * Builds the HPKE context info: a domain prefix, the header fields of canonicalUnsignedBytes
     * with the recipient mandatory and no body, then the length-prefixed 32-byte key ID. The body
     * is left out because it is the ciphertext itself. create and body must build these bytes
     * identically, or decryption fails.
     */
    private fun e2eeContextBytes(envelope: WireEnvelope, recipientKeyId: String): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { output ->
            output.write(E2EE_CONTEXT_DOMAIN)
            output.writeShort(envelope.version)
            val uuid = UUID.fromString(envelope.id)
            output.writeLong(uuid.mostSignificantBits)
            output.writeLong(uuid.leastSignificantBits)
            output.writeByte(wireCode(envelope.type))
            output.writeLengthPrefixed(decodeDeviceId(envelope.senderId))
            // Only HELLO may lack a recipient, and HELLO is never encrypted.
            output.writeLengthPrefixed(decodeDeviceId(requireNotNull(envelope.recipientId)))
            output.writeLong(envelope.createdAt)
            output.writeLengthPrefixed(E2eeManager.decode(recipientKeyId, 32))
        }
        return buffer.toByteArray()
    }

    /**
     * Version 1 selects the v1 prefix. Any other version selects v2, and after
     * validateEnvelopeShape that can only be 2.
     */
    private fun envelopeDomain(version: Int): ByteArray =
        if (version == 1) ENVELOPE_DOMAIN_V1 else ENVELOPE_DOMAIN_V2

    private fun helloDomain(version: Int): ByteArray =
        if (version == 1) HELLO_DOMAIN_V1 else HELLO_DOMAIN_V2

    /**
     * The capabilities field may be absent; when present it must be an array of at most 16
     * strings, each 1 to 40 characters long. A JSON null fails, because optJSONArray returns null
     * for it.
     */
    private fun validateCapabilities(body: JSONObject) {
        if (!body.has(KEY_CAPABILITIES)) return
        val array = body.optJSONArray(KEY_CAPABILITIES) ?: throw IllegalArgumentException(
            "capabilities must be an array"
        )
        require(array.length() <= MAX_CAPABILITIES) { "Too many capabilities" }
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            require(value is String && value.length in 1..MAX_CAPABILITY_LENGTH) {
                "Invalid capability"
            }
        }
    }

    /**
     * Collects the string entries into a set, dropping duplicates and non-strings. A missing or
     * non-array field yields an empty set.
     */
    private fun parseCapabilities(body: JSONObject): Set<String> {
        val array = body.optJSONArray(KEY_CAPABILITIES) ?: return emptySet()
        return buildSet {
            for (index in 0 until array.length()) {
                array.opt(index).takeIf { it is String }?.let { add(it as String) }
            }
        }
    }

    /**
     * Trimming only decides emptiness; both limits apply to the untrimmed text. 120 four-byte
     * emoji use 480 bytes and pass, while 121 ASCII letters fail the 120 code-point limit.
     */
    private fun validateShortText(text: String, allowEmpty: Boolean) {
        val trimmed = text.trim()
        require(allowEmpty || trimmed.isNotEmpty()) { "Message cannot be empty" }
        require(text.codePointCount() <= MAX_SHORT_TEXT_CODE_POINTS) { "Short message is too long" }
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_SHORT_TEXT_BYTES) {
            "Short message is too long"
        }
    }

    /**
     * Same scheme with limits of 2,000 code points and 8 KiB. Whitespace-only text is rejected.
     */
    private fun validateMessageText(text: String) {
        require(text.trim().isNotEmpty()) { "Message cannot be empty" }
        require(text.codePointCount() <= MAX_MESSAGE_CODE_POINTS) { "Message is too long" }
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_MESSAGE_BYTES) { "Message is too long" }
    }

    /**
     * Tokens must be 1 to 4096 bytes long.
     */
    private fun validateRawAuthToken(rawAuthToken: ByteArray) {
        require(rawAuthToken.isNotEmpty() && rawAuthToken.size <= MAX_AUTH_TOKEN_BYTES) {
            "Invalid Nearby authentication token"
        }
    }

    /**
     * A device ID must be Base64 URL for exactly 32 bytes, and re-encoding must reproduce the
     * input, so each ID has one spelling. The raw bytes are what go into the signed and context
     * bytes.
     */
    private fun decodeDeviceId(deviceId: String): ByteArray {
        val bytes = IdentityManager.decodeBase64Url(deviceId)
        require(bytes.size == DEVICE_ID_BYTES) { "Invalid device ID" }
        require(IdentityManager.encodeBase64Url(bytes) == deviceId) {
            "Device ID is not canonical"
        }
        return bytes
    }

    private fun JSONObject.requireMatchingId(key: String, envelopeId: String) {
        require(canonicalUuid(requiredString(key)) == envelopeId) {
            "$key must match the envelope ID"
        }
    }

    /**
     * UUID.fromString accepts forms that do not round-trip, such as uppercase hex. Requiring
     * equality with toString leaves only the canonical lowercase text.
     */
    private fun canonicalUuid(value: String): String {
        val parsed = UUID.fromString(value).toString()
        require(parsed == value) { "UUID is not canonical" }
        return parsed
    }

    /**
     * Fixed numeric codes written into the signed and context bytes. Because they do not depend on
     * enum order, reordering PacketType leaves signatures unchanged. Changing a number here would
     * stop signatures and ciphertexts produced with the old number from verifying or opening.
     */
    private fun wireCode(type: PacketType): Int = when (type) {
        PacketType.Hello -> 1
        PacketType.Profile -> 2
        PacketType.FriendRequest -> 3
        PacketType.FriendResponse -> 4
        PacketType.FriendRemove -> 5
        PacketType.Knock -> 6
        PacketType.Message -> 7
        PacketType.Ack -> 8
        PacketType.Photo -> 9
        PacketType.PhotoTransfer -> 10
        PacketType.FindRequest -> 11
        PacketType.FindResponse -> 12
        PacketType.UwbOffer -> 13
        PacketType.UwbAnswer -> 14
        PacketType.FindStop -> 15
        PacketType.MeshRelay -> 16
        PacketType.MeshFileTransfer -> 17
        PacketType.MeshHopAck -> 18
        PacketType.DiagnosticPing -> 19
        PacketType.DiagnosticPong -> 20
        PacketType.RelayPermit -> 21
        PacketType.RelayRevocation -> 22
        PacketType.CallSignal -> 23
    }

    /**
     * The character count is bounded before decoding. A 20 KiB envelope needs about 27,307
     * unpadded characters, which is under the 28 KiB cap. Re-encoding without padding must match
     * the input, so padded input is rejected.
     */
    private fun decodeMeshEnvelope(value: String): ByteArray {
        require(value.length in 1..MAX_MESH_ENVELOPE_BASE64_CHARS) {
            "Invalid relayed envelope length"
        }
        val bytes = Base64.getUrlDecoder().decode(value)
        require(bytes.size in 1..MAX_MESH_ENVELOPE_BYTES) { "Invalid relayed envelope length" }
        require(
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) == value
        ) { "Relayed envelope is not canonical Base64 URL" }
        return bytes
    }

    /**
     * Same round-trip rule as for device IDs, with no length requirement; callers check the size
     * themselves.
     */
    private fun decodeCanonicalBytes(value: String): ByteArray {
        val bytes = IdentityManager.decodeBase64Url(value)
        require(IdentityManager.encodeBase64Url(bytes) == value) {
            "Binary value is not canonical Base64 URL"
        }
        return bytes
    }

    /**
     * Writes a 4-byte big-endian length before the bytes, so adjacent variable-length fields
     * cannot be split in more than one way.
     */
    private fun DataOutputStream.writeLengthPrefixed(bytes: ByteArray) {
        writeInt(bytes.size)
        write(bytes)
    }

    /**
     * Only an actual JSON string passes; numbers and null are not converted to text.
     */
    private fun JSONObject.requiredString(key: String): String {
        val value = opt(key)
        require(value is String) { "$key must be a String" }
        return value
    }

    /**
     * Accepts a whole JSON number within Int range. 3 passes, 3.5 fails because 3.0 != 3.5, and
     * 2147483648 fails the range check.
     */
    private fun JSONObject.requiredInt(key: String): Int {
        val value = opt(key)
        require(value is Number) { "$key must be a number" }
        val exact = value.toLong()
        require(
            exact in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() &&
                value.toDouble() == exact.toDouble()
        ) { "$key must be an integer" }
        return exact.toInt()
    }

    /**
     * The absolute-value test fails for NaN and the infinities, and the round trip rejects
     * fractions such as 1.5.
     */
    private fun JSONObject.requiredLong(key: String): Long {
        val value = opt(key)
        require(value is Number) { "$key must be a number" }
        val exact = value.toLong()
        require(
            abs(value.toDouble()) <= Double.MAX_VALUE &&
                value.toDouble() == exact.toDouble()
        ) { "$key must be an integer" }
        return exact
    }

    private fun JSONObject.hasString(key: String): Boolean = opt(key) is String

    private fun String.codePointCount(): Int = codePointCount(0, length)

    /**
     * REPORT makes invalid input an error rather than substituting characters, and the error is
     * turned into IllegalArgumentException for callers.
     */
    private fun decodeUtf8Strict(bytes: ByteArray): String = try {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        decoder.decode(ByteBuffer.wrap(bytes)).toString()
    } catch (throwable: CharacterCodingException) {
        throw IllegalArgumentException("Packet is not valid UTF-8", throwable)
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    private companion object {
        const val PROTOCOL_VERSION = 2
        const val MIN_PROTOCOL_VERSION = 1
        // Leaves 8 KiB above MAX_BODY_BYTES for the header fields and for escaping the body string
        // inside the outer JSON.
        const val MAX_PACKET_BYTES = 72 * 1024
        const val MAX_BODY_BYTES = 64 * 1024
        const val MAX_SIGNATURE_BYTES = 128
        const val MAX_SHORT_TEXT_BYTES = 512
        const val MAX_SHORT_TEXT_CODE_POINTS = 120
        const val MAX_MESSAGE_BYTES = 8 * 1024
        const val MAX_MESSAGE_CODE_POINTS = 2_000
        const val MAX_AUTH_TOKEN_BYTES = 4096
        const val DEVICE_ID_BYTES = 32
        const val MAX_CAPABILITIES = 16
        const val MAX_CAPABILITY_LENGTH = 40
        const val MAX_PHOTO_BYTES = 8L * 1024 * 1024
        const val MAX_PHOTO_SIDE = 4096
        const val MAX_PHOTO_PIXELS = 16_000_000L
        const val MAX_FIND_REQUEST_LIFETIME_MILLIS = 60_000L
        const val MAX_MESH_ENVELOPE_BYTES = 20 * 1024
        const val MAX_MESH_ENVELOPE_BASE64_CHARS = 28 * 1024
        const val UWB_CONFIG_STATIC = 1
        const val UWB_CONFIG_PROVISIONED = 4
        val ALLOWED_PHOTO_MIME_TYPES = setOf("image/webp", "image/jpeg")
        // Each domain ends in a NUL byte, and the distinct prefixes keep envelope, HELLO and HPKE
        // context bytes apart.
        val ENVELOPE_DOMAIN_V1 = "OFFGRID-ENVELOPE-V1\u0000".toByteArray(Charsets.UTF_8)
        val ENVELOPE_DOMAIN_V2 = "OFFGRID-ENVELOPE-V2\u0000".toByteArray(Charsets.UTF_8)
        val HELLO_DOMAIN_V1 = "OFFGRID-HELLO-V1\u0000".toByteArray(Charsets.UTF_8)
        val HELLO_DOMAIN_V2 = "OFFGRID-HELLO-V2\u0000".toByteArray(Charsets.UTF_8)
        val E2EE_CONTEXT_DOMAIN = "OFFGRID-HPKE-CONTEXT-V1\u0000".toByteArray(Charsets.UTF_8)
        // validateWireBody refuses an encrypted body for these types, so they always travel as
        // plaintext.
        val PLAINTEXT_ONLY_TYPES = setOf(
            PacketType.Hello,
            PacketType.Profile,
            PacketType.MeshRelay,
            PacketType.MeshFileTransfer,
            PacketType.MeshHopAck,
            PacketType.DiagnosticPing,
            PacketType.DiagnosticPong
        )
        // JSON field names on the wire; renaming any of them breaks parsing of packets exchanged
        // with other devices.
        const val KEY_VERSION = "version"
        const val KEY_ID = "id"
        const val KEY_TYPE = "type"
        const val KEY_SENDER_ID = "senderId"
        const val KEY_RECIPIENT_ID = "recipientId"
        const val KEY_CREATED_AT = "createdAt"
        const val KEY_BODY = "body"
        const val KEY_SIGNATURE = "signature"
        const val KEY_DISPLAY_NAME = "displayName"
        const val KEY_PUBLIC_KEY = "publicKey"
        const val KEY_ENCRYPTION_PUBLIC_KEY = "encryptionPublicKey"
        const val KEY_CAPABILITIES = "capabilities"
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_MESSAGE = "message"
        const val KEY_ACCEPTED = "accepted"
        const val KEY_KNOCK_ID = "knockId"
        const val KEY_URGENT = "urgent"
        const val KEY_MESSAGE_ID = "messageId"
        const val KEY_TEXT = "text"
        const val KEY_ENVELOPE_ID = "envelopeId"
        const val KEY_PAYLOAD_ID = "payloadId"
        const val KEY_BYTE_SIZE = "byteSize"
        const val KEY_MIME_TYPE = "mimeType"
        const val KEY_SHA256 = "sha256"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val KEY_PING_ID = "pingId"
        const val KEY_ORIGIN_ID = "originId"
        const val KEY_ORIGIN_ENVELOPE = "originEnvelope"
        const val KEY_ORIGIN_PUBLIC_KEY = "originPublicKey"
        const val KEY_HOP_COUNT = "hopCount"
        const val KEY_EXPIRES_AT = "expiresAt"
        const val KEY_ENCRYPTED = "encrypted"
        const val KEY_CRYPTO_SUITE = "cryptoSuite"
        const val KEY_RECIPIENT_KEY_ID = "recipientKeyId"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_SESSION_ID = "sessionId"
        const val KEY_DECISION = "decision"
        const val KEY_CONTROLLER_ADDRESS = "controllerAddress"
        const val KEY_CONTROLEE_ADDRESS = "controleeAddress"
        const val KEY_CHANNEL = "channel"
        const val KEY_PREAMBLE_INDEX = "preambleIndex"
        const val KEY_RANGING_SESSION_ID = "rangingSessionId"
        const val KEY_CONFIG_TYPE = "configType"
        const val KEY_SESSION_KEY = "sessionKey"
        const val KEY_REASON = "reason"
    }
}
