/*
 * Describes one mesh packet for diagnostics: its route (origin, recipient, source peer, forwarded
 * peers), hop count, expiry and photo size.
 */
package com.raldera.nearby.backend

data class DiagnosticMeshPacket(
    val originId: String,
    val envelopeId: String,
    val recipientId: String,
    val type: PacketType,
    val hopCount: Int,
    val expiresAt: Long,
    val receivedFromPeerId: String?,
    val forwardedToPeerIds: Set<String>,
    val hasPhoto: Boolean,
    val photoBytes: Long,
    val generated: Boolean,
)
