/*
 * Approves publishing only for accepted, non-duplicate FriendRemove packets.
 */
package com.raldera.nearby.backend

object AuthorizationRevocationPolicy {
    fun shouldPublish(type: PacketType, outcome: ReceiveOutcome): Boolean =
        type == PacketType.FriendRemove && outcome.accepted && !outcome.duplicate
}
