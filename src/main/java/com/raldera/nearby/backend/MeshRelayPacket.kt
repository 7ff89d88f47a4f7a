/*
 * Pairs the origin envelope bytes with their origin key, hop count and expiry.
 */
package com.raldera.nearby.backend

data class MeshRelayPacket(
    val originEnvelopeBytes: ByteArray,
    val originPublicKey: String,
    val hopCount: Int,
    val expiresAt: Long,
)
