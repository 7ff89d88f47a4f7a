/*
 * Describes one wire message. Only recipientId may be null, and every other field is required.
 */
package com.raldera.nearby.backend

data class WireEnvelope(
    val version: Int,
    val id: String,
    val type: PacketType,
    val senderId: String,
    val recipientId: String?,
    val createdAt: Long,
    val body: String,
    val signature: String,
)
