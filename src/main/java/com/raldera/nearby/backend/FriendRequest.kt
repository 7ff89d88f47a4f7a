package com.raldera.nearby.backend

/**
 * A friend request exchanged with a peer, in either [direction].
 */
data class FriendRequest(
    val id: String,
    val peerId: String,
    val direction: Direction,
    val status: RequestStatus,
    val message: String,
    val createdAt: Long,
)
