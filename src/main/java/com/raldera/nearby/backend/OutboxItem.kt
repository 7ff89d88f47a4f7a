/*
 * Holds one queued packet for a peer plus its attempt count; createdAt defaults to zero.
 */
package com.raldera.nearby.backend

data class OutboxItem(
    val id: String,
    val peerId: String,
    val type: PacketType,
    val packet: ByteArray,
    val attempts: Int,
    val createdAt: Long = 0L,
)
