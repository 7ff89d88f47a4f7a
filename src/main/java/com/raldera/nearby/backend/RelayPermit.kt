package com.raldera.nearby.backend

/**
 * Signed relay permit: issuer, subject, scope, validity window and
 * envelope size / daily message limits.
 */
data class RelayPermit(
    val version: Int,
    val permitId: String,
    val issuerId: String,
    val issuerPublicKey: String,
    val subjectId: String,
    val scope: RelayPermitScope,
    val issuedAt: Long,
    val expiresAt: Long,
    val epoch: String,
    val maxEnvelopeBytes: Int,
    val maxMessagesPerDay: Int,
    val signature: String
)
