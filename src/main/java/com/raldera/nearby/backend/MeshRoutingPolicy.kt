package com.raldera.nearby.backend

/**
 * Pure mesh routing policy.
 */
object MeshRoutingPolicy {
    /**
     * Seven days, 604,800,000 ms.
     */
    const val PacketLifetimeMillis = 7L * 24 * 60 * 60 * 1000
    // Sender-signed expiries may be slightly ahead of the local clock.
    const val MaximumFutureExpiryMillis = PacketLifetimeMillis + 5 * 60 * 1000
    /**
     * One day, 86,400,000 ms; acks get a shorter life than other packets.
     */
    const val AckLifetimeMillis = 24L * 60 * 60 * 1000

    /**
     * Any type not listed here is never relayed.
     */
    fun isRelayable(type: PacketType): Boolean = type in setOf(
        PacketType.FriendRequest,
        PacketType.FriendResponse,
        PacketType.FriendRemove,
        PacketType.Knock,
        PacketType.Message,
        PacketType.Ack,
        PacketType.Photo,
    )

    /**
     * With now = 0, an Ack expires at 86,400,000 and any other type at 604,800,000.
     */
    fun expiryFor(type: PacketType, now: Long): Long =
        now + if (type == PacketType.Ack) AckLifetimeMillis else PacketLifetimeMillis

    /**
     * A record at hop 6 is kept but not forwarded, and expiry equal to now counts as expired.
     */
    fun canForward(record: MeshPacketRecord, now: Long): Boolean =
        record.hopCount < MAX_MESH_HOPS && record.expiresAt > now && record.isReady

    /**
     * Accepts a relayed packet only if its hop count is within the mesh limit
     * and its expiry is in the future but no further ahead than allowed.
     */
    fun isAcceptableRelay(hopCount: Int, expiresAt: Long, now: Long): Boolean =
        hopCount in 1..MAX_MESH_HOPS && expiresAt > now && expiresAt <= now + MaximumFutureExpiryMillis
}
