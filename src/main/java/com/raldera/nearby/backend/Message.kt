/*
 * A message with a peer, carrying direction, delivery state, read flag and optional photo.
 */
package com.raldera.nearby.backend

data class Message(
    val id: String,
    val peerId: String,
    val senderId: String,
    val text: String,
    val createdAt: Long,
    val direction: Direction,
    val delivery: DeliveryState,
    val isRead: Boolean,
    val photo: PhotoAttachment? = null,
)
