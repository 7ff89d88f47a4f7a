/*
 * Immutable packet pairing a Find session id with its expiry timestamp.
 */
package com.raldera.nearby.backend

/**
 * Data class equality and hashing compare both sessionId and expiresAt.
 */
data class FindRequestPacket(
    val sessionId: String,
    val expiresAt: Long,
)
