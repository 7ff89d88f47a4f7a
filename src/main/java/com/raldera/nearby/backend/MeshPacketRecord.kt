/*
 * Holds one cached mesh packet with its routing, expiry and photo state.
 */
package com.raldera.nearby.backend

data class MeshPacketRecord(
    val key: MeshPacketKey,
    val recipientId: String,
    val type: PacketType,
    val packet: ByteArray,
    val originPublicKey: String,
    val hopCount: Int,
    val expiresAt: Long,
    val receivedFromPeerId: String? = null,
    val photoPath: String? = null,
    val ownsPhoto: Boolean = false,
    val generated: Boolean = false,
    val acknowledges: MeshPacketKey? = null,
) {
    /**
     * Photo packets are ready only once photoPath is set, which canForward requires; other types
     * always are.
     */
    val isReady: Boolean get() = type != PacketType.Photo || photoPath != null
}
