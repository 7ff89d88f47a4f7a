/*
 * Revokes a friend permit only when a friendship exists and is not Friend.
 */
package com.raldera.nearby.backend

object RelayPermitReconciliationPolicy {
    fun shouldRevokeFriendPermit(friendship: FriendshipState?): Boolean =
        friendship != null && friendship != FriendshipState.Friend
}
