/*
 * Issues, revokes, serializes and checks signed relay permits and revocations granted by the local
 * device to another device. issue and revoke build a record with an empty signature, sign its
 * binary form with the local identity, then run requireValid on the result. decode and
 * decodeRevocation parse JSON strictly and validate it, and encode validates before writing.
 * Verification rebuilds the same bytes from the record's fields, so signingBytes and
 * revocationSigningBytes must stay identical between signer and verifier. Lifetimes and quotas are
 * fixed per scope in the companion, and validation rejects any permit whose quotas differ from
 * them.
 */
package com.raldera.nearby.backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONObject

/**
 * clock supplies the default issuedAt and revokedAt values in epoch milliseconds.
 */
class RelayPermitCodec(
    private val identityManager: IdentityManager,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * A caller-supplied epoch must already be canonical lowercase UUID text, or canonicalUuid
     * throws IllegalArgumentException before anything is signed.
     */
    fun issue(
        subjectId: String,
        scope: RelayPermitScope,
        epoch: String = UUID.randomUUID().toString(),
        issuedAt: Long = clock(),
    ): RelayPermit {
        // Rejected up front even though requireValid would also catch issuer equal to subject, but
        // only after a signature had been made.
        require(subjectId != identityManager.profile.deviceId) { "Cannot issue a relay permit to self" }
        validateDeviceId(subjectId)
        // The empty signature is a placeholder; signingBytes never reads the signature field, so
        // it does not affect the signed bytes.
        val permit =
            RelayPermit(
                version = VERSION,
                permitId = UUID.randomUUID().toString(),
                issuerId = identityManager.profile.deviceId,
                issuerPublicKey = identityManager.profile.publicKey,
                subjectId = subjectId,
                scope = scope,
                issuedAt = issuedAt,
                expiresAt = issuedAt + when (scope) {
                    // Expiry is set to exactly the maximum that requireValid allows. For example,
                    // a FRIEND permit issued at 1_000 expires at 1_000 + 157_680_000_000. An
                    // issuedAt near Long.MAX_VALUE overflows here, so expiresAt falls below
                    // issuedAt and requireValid rejects it.
                    RelayPermitScope.FRIEND -> FRIEND_LIFETIME_MILLIS
                    RelayPermitScope.ENCOUNTER_SILENT -> ENCOUNTER_LIFETIME_MILLIS
                },
                epoch = canonicalUuid(epoch),
                maxEnvelopeBytes = when (scope) {
                    RelayPermitScope.FRIEND -> FRIEND_MAX_ENVELOPE_BYTES
                    RelayPermitScope.ENCOUNTER_SILENT -> SILENT_MAX_ENVELOPE_BYTES
                },
                maxMessagesPerDay = when (scope) {
                    RelayPermitScope.FRIEND -> FRIEND_MESSAGES_PER_DAY
                    RelayPermitScope.ENCOUNTER_SILENT -> SILENT_MESSAGES_PER_DAY
                },
                signature = "",
            )
        // Validating the freshly signed permit checks the local public key against the local
        // device ID and verifies the new signature, so a mismatched identity throws here instead
        // of returning an unusable permit.
        return permit.copy(signature = identityManager.sign(signingBytes(permit))).also { requireValid(it) }
    }

    fun revoke(
        permit: RelayPermit,
        revokedAt: Long = clock(),
    ): RelayRevocation {
        // Only the issuer check is made here; the permit itself is not validated, and its IDs and
        // key are copied into the revocation unchanged.
        require(permit.issuerId == identityManager.profile.deviceId) { "Only the issuer can revoke a permit" }
        val revocation =
            RelayRevocation(
                version = VERSION,
                permitId = permit.permitId,
                issuerId = permit.issuerId,
                issuerPublicKey = permit.issuerPublicKey,
                subjectId = permit.subjectId,
                revokedAt = revokedAt,
                signature = "",
            )
        // requireValid then checks, among other things, that revokedAt is positive, so a clock
        // returning 0 makes revoke throw.
        return revocation.copy(signature = identityManager.sign(revocationSigningBytes(revocation)))
            .also { requireValid(it) }
    }

    fun encode(permit: RelayPermit): JSONObject {
        // No time is passed, so expired permits still encode; only structure, quotas and signature
        // are checked.
        requireValid(permit)
        return JSONObject()
            .put(KEY_VERSION, permit.version)
            .put(KEY_PERMIT_ID, permit.permitId)
            .put(KEY_ISSUER_ID, permit.issuerId)
            .put(KEY_ISSUER_PUBLIC_KEY, permit.issuerPublicKey)
            .put(KEY_SUBJECT_ID, permit.subjectId)
            .put(KEY_SCOPE, permit.scope.name)
            .put(KEY_ISSUED_AT, permit.issuedAt)
            .put(KEY_EXPIRES_AT, permit.expiresAt)
            .put(KEY_EPOCH, permit.epoch)
            .put(KEY_MAX_ENVELOPE_BYTES, permit.maxEnvelopeBytes)
            .put(KEY_MAX_MESSAGES_PER_DAY, permit.maxMessagesPerDay)
            .put(KEY_SIGNATURE, permit.signature)
    }

    /**
     * Missing or mistyped fields throw from the required helpers, and an unknown scope name throws
     * from valueOf. Expiry is not checked; callers needing that must call requireValid with at.
     */
    fun decode(json: JSONObject): RelayPermit =
        RelayPermit(
            version = json.requiredInt(KEY_VERSION),
            permitId = json.requiredString(KEY_PERMIT_ID),
            issuerId = json.requiredString(KEY_ISSUER_ID),
            issuerPublicKey = json.requiredString(KEY_ISSUER_PUBLIC_KEY),
            subjectId = json.requiredString(KEY_SUBJECT_ID),
            scope = RelayPermitScope.valueOf(json.requiredString(KEY_SCOPE)),
            issuedAt = json.requiredLong(KEY_ISSUED_AT),
            expiresAt = json.requiredLong(KEY_EXPIRES_AT),
            epoch = json.requiredString(KEY_EPOCH),
            maxEnvelopeBytes = json.requiredInt(KEY_MAX_ENVELOPE_BYTES),
            maxMessagesPerDay = json.requiredInt(KEY_MAX_MESSAGES_PER_DAY),
            signature = json.requiredString(KEY_SIGNATURE),
        ).also { requireValid(it) }

    /**
     * Uses the same keys as the permit for the shared fields, plus revokedAt; scope, times and
     * quotas are not written.
     */
    fun encode(revocation: RelayRevocation): JSONObject {
        requireValid(revocation)
        return JSONObject()
            .put(KEY_VERSION, revocation.version)
            .put(KEY_PERMIT_ID, revocation.permitId)
            .put(KEY_ISSUER_ID, revocation.issuerId)
            .put(KEY_ISSUER_PUBLIC_KEY, revocation.issuerPublicKey)
            .put(KEY_SUBJECT_ID, revocation.subjectId)
            .put(KEY_REVOKED_AT, revocation.revokedAt)
            .put(KEY_SIGNATURE, revocation.signature)
    }

    fun decodeRevocation(json: JSONObject): RelayRevocation =
        RelayRevocation(
            version = json.requiredInt(KEY_VERSION),
            permitId = json.requiredString(KEY_PERMIT_ID),
            issuerId = json.requiredString(KEY_ISSUER_ID),
            issuerPublicKey = json.requiredString(KEY_ISSUER_PUBLIC_KEY),
            subjectId = json.requiredString(KEY_SUBJECT_ID),
            revokedAt = json.requiredLong(KEY_REVOKED_AT),
            signature = json.requiredString(KEY_SIGNATURE),
        ).also { requireValid(it) }

    /**
     * Throws IllegalArgumentException at the first failed rule. Cheap structural checks run first
     * and signature verification last. With at left null, whether the permit is active is not
     * checked.
     */
    fun requireValid(
        permit: RelayPermit,
        at: Long? = null,
    ) {
        require(permit.version == VERSION) { "Unsupported relay permit version" }
        canonicalUuid(permit.permitId)
        canonicalUuid(permit.epoch)
        validateDeviceId(permit.issuerId)
        validateDeviceId(permit.subjectId)
        require(permit.issuerId != permit.subjectId) { "Relay permit cannot target its issuer" }
        // Binding the ID to the key means a signature that verifies under issuerPublicKey also
        // authenticates issuerId.
        require(IdentityManager.deriveDeviceId(permit.issuerPublicKey) == permit.issuerId) {
            "Relay permit issuer key does not match"
        }
        // Expiry must be strictly after issuance; equal times are rejected.
        require(permit.issuedAt > 0 && permit.expiresAt > permit.issuedAt) {
            "Invalid relay permit lifetime"
        }
        val maxLifetime = when (permit.scope) {
            RelayPermitScope.FRIEND -> FRIEND_LIFETIME_MILLIS
            RelayPermitScope.ENCOUNTER_SILENT -> ENCOUNTER_LIFETIME_MILLIS
        }
        // For ENCOUNTER_SILENT issued at 1_000, an expiresAt of 1_000 + 34_560_000_000 passes and
        // one millisecond later fails.
        require(permit.expiresAt - permit.issuedAt <= maxLifetime) { "Relay permit lifetime is too long" }
        val expectedEnvelopeQuota = when (permit.scope) {
            RelayPermitScope.FRIEND -> FRIEND_MAX_ENVELOPE_BYTES
            RelayPermitScope.ENCOUNTER_SILENT -> SILENT_MAX_ENVELOPE_BYTES
        }
        val expectedMessageQuota = when (permit.scope) {
            RelayPermitScope.FRIEND -> FRIEND_MESSAGES_PER_DAY
            RelayPermitScope.ENCOUNTER_SILENT -> SILENT_MESSAGES_PER_DAY
        }
        // Quotas must match exactly, so a permit with a smaller quota than the scope's is rejected
        // too.
        require(
            permit.maxEnvelopeBytes == expectedEnvelopeQuota &&
                permit.maxMessagesPerDay == expectedMessageQuota,
        ) { "Relay permit quota is not canonical" }
        at?.let { candidate ->
            require(RelayPermitTimePolicy.isActive(permit.issuedAt, permit.expiresAt, candidate)) {
                "Relay permit is not active"
            }
        }
        // The signature is cleared to mirror how issue built the bytes before signing.
        require(IdentityManager.verifySignature(permit.issuerPublicKey, signingBytes(permit.copy(signature = "")), permit.signature)) {
            "Invalid relay permit signature"
        }
    }

    /**
     * Unlike permits, a revocation is not checked for issuer differing from subject and has no
     * time window beyond a positive revokedAt.
     */
    fun requireValid(revocation: RelayRevocation) {
        require(revocation.version == VERSION) { "Unsupported relay revocation version" }
        canonicalUuid(revocation.permitId)
        validateDeviceId(revocation.issuerId)
        validateDeviceId(revocation.subjectId)
        require(revocation.revokedAt > 0) { "Invalid revocation timestamp" }
        require(IdentityManager.deriveDeviceId(revocation.issuerPublicKey) == revocation.issuerId) {
            "Relay revocation issuer key does not match"
        }
        require(
            IdentityManager.verifySignature(
                revocation.issuerPublicKey,
                revocationSigningBytes(revocation.copy(signature = "")),
                revocation.signature,
            ),
        ) { "Invalid relay revocation signature" }
    }

    // Canonical binary form of a permit, signed by the issuer; the signature field itself is not included.
    private fun signingBytes(permit: RelayPermit): ByteArray =
        ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                stream.write(PERMIT_DOMAIN)
                // DataOutputStream writes the ints and longs big-endian, so the layout is fixed
                // regardless of platform.
                stream.writeInt(permit.version)
                stream.writeUuid(permit.permitId)
                // Device IDs are signed as their decoded bytes with a length prefix, so field
                // boundaries cannot shift between records.
                stream.writeBytesWithLength(IdentityManager.decodeBase64Url(permit.issuerId))
                stream.writeBytesWithLength(IdentityManager.decodeBase64Url(permit.subjectId))
                // FRIEND is written as 1 and ENCOUNTER_SILENT as 2; reordering or inserting enum
                // constants changes these bytes and breaks every existing signature.
                stream.writeByte(permit.scope.ordinal + 1)
                stream.writeLong(permit.issuedAt)
                stream.writeLong(permit.expiresAt)
                stream.writeUuid(permit.epoch)
                stream.writeInt(permit.maxEnvelopeBytes)
                stream.writeInt(permit.maxMessagesPerDay)
            }
            // Read after the inner use block closes the DataOutputStream, which flushes it into
            // output first.
            output.toByteArray()
        }

    /**
     * Covers only the permit ID, both device IDs and revokedAt after the revocation domain prefix;
     * the issuer key is bound through issuerId instead.
     */
    private fun revocationSigningBytes(revocation: RelayRevocation): ByteArray =
        ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { stream ->
                stream.write(REVOCATION_DOMAIN)
                stream.writeInt(revocation.version)
                stream.writeUuid(revocation.permitId)
                stream.writeBytesWithLength(IdentityManager.decodeBase64Url(revocation.issuerId))
                stream.writeBytesWithLength(IdentityManager.decodeBase64Url(revocation.subjectId))
                stream.writeLong(revocation.revokedAt)
            }
            output.toByteArray()
        }

    private fun validateDeviceId(value: String) {
        // Any ID that does not decode to exactly 32 bytes is rejected.
        require(IdentityManager.decodeBase64Url(value).size == 32) { "Invalid relay device ID" }
    }

    /**
     * UUID.fromString accepts more than one spelling, so the value is round-tripped through
     * toString and compared. For example, an uppercase UUID parses but differs from its lowercase
     * output and is rejected.
     */
    private fun canonicalUuid(value: String): String =
        UUID.fromString(value).toString().also { canonical ->
            require(canonical == value) { "UUID is not canonical" }
        }

    /**
     * Always 16 bytes: the high 64 bits, then the low 64 bits.
     */
    private fun DataOutputStream.writeUuid(value: String) {
        val uuid = UUID.fromString(value)
        writeLong(uuid.mostSignificantBits)
        writeLong(uuid.leastSignificantBits)
    }

    /**
     * A 4-byte length precedes the raw bytes.
     */
    private fun DataOutputStream.writeBytesWithLength(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private fun JSONObject.requiredString(key: String): String {
        // A missing key and JSON null both fail the String check, and numbers are not coerced to
        // text.
        val value = opt(key)
        require(value is String) { "$key must be a String" }
        return value
    }

    private fun JSONObject.requiredInt(key: String): Int {
        val value = requiredLong(key)
        // For example, 2_147_483_648 passes requiredLong but fails this range check.
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) { "$key is out of range" }
        return value.toInt()
    }

    private fun JSONObject.requiredLong(key: String): Long {
        val value = opt(key)
        // Rejects strings, NaN and infinities instead of coercing them.
        require(value is Number && value.toDouble().isFinite()) { "$key must be a number" }
        val longValue = value.toLong()
        // A fractional value such as 1.5 truncates to 1, whose double 1.0 differs, so it fails.
        require(longValue.toDouble() == value.toDouble()) { "$key must be an integer" }
        return longValue
    }

    companion object {
        internal const val KEY_VERSION = "version"
        internal const val KEY_PERMIT_ID = "permitId"
        internal const val KEY_ISSUER_ID = "issuerId"
        internal const val KEY_ISSUER_PUBLIC_KEY = "issuerPublicKey"
        internal const val KEY_SUBJECT_ID = "subjectId"
        internal const val KEY_SCOPE = "scope"
        internal const val KEY_ISSUED_AT = "issuedAt"
        internal const val KEY_EXPIRES_AT = "expiresAt"
        internal const val KEY_EPOCH = "epoch"
        internal const val KEY_MAX_ENVELOPE_BYTES = "maxEnvelopeBytes"
        internal const val KEY_MAX_MESSAGES_PER_DAY = "maxMessagesPerDay"
        internal const val KEY_SIGNATURE = "signature"
        internal const val KEY_REVOKED_AT = "revokedAt"

        /**
         * Both the signed bytes and requireValid include it, so records of any other version are
         * rejected.
         */
        const val VERSION = 1
        /**
         * 1_825 days is 157_680_000_000 ms.
         */
        const val FRIEND_LIFETIME_MILLIS = 1_825L * 24 * 60 * 60 * 1000
        /**
         * 400 days is 34_560_000_000 ms.
         */
        const val ENCOUNTER_LIFETIME_MILLIS = 400L * 24 * 60 * 60 * 1000
        /**
         * 9 MiB is 9_437_184 bytes; 12 KiB below is 12_288 bytes.
         */
        const val FRIEND_MAX_ENVELOPE_BYTES = 9 * 1_024 * 1_024
        const val SILENT_MAX_ENVELOPE_BYTES = 12 * 1_024
        const val FRIEND_MESSAGES_PER_DAY = 2_000
        const val SILENT_MESSAGES_PER_DAY = 3

        // Domain separators so permit and revocation signatures cannot be swapped for each other.
        private val PERMIT_DOMAIN = "OFFGRID-RELAY-PERMIT-V1\u0000".toByteArray(StandardCharsets.UTF_8)
        /**
         * Editing either prefix changes all signing bytes, so signatures made before the edit stop
         * verifying.
         */
        private val REVOCATION_DOMAIN = "OFFGRID-RELAY-REVOCATION-V1\u0000".toByteArray(StandardCharsets.UTF_8)
    }
}
