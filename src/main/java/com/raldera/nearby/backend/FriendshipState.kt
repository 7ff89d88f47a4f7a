package com.raldera.nearby.backend

/** A user's relationship with another device. */
enum class FriendshipState {
    /**
     * Reordering these entries changes their ordinal values.
     */
    None,
    OutgoingPending,
    IncomingPending,
    Friend,
    Blocked,
}
