package com.raldera.nearby.backend

/**
 * Signed revocation of a relay permit, identified by its permit id.
 */
data class RelayRevocation(
    val version: Int,
    val permitId: String,
    val issuerId: String,
    val issuerPublicKey: String,
    val subjectId: String,
    val revokedAt: Long,
    val signature: String
)
