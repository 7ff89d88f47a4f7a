package com.raldera.nearby.call

/** A peer as the call layer sees it: only friends that are not blocked may call or be called. */
data class CallPeer(
    val deviceId: String,
    val displayName: String,
    val isFriend: Boolean,
    val isBlocked: Boolean,
)
