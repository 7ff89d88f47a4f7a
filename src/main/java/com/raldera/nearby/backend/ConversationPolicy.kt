/*
 * Filters snapshot conversations down to those that may be shown, based on the peer's block and
 * friendship state and on the direction of knocks and messages.
 */
package com.raldera.nearby.backend

fun projectVisibleConversations(snapshot: BackendSnapshot): List<Conversation> {
    val peers = snapshot.peers.associateBy(Peer::deviceId)
    val knocksByPeer = snapshot.knocks.groupBy(Knock::peerId)

    return snapshot.conversations.filter { conversation ->
        val peer = peers[conversation.peerId] ?: return@filter false
        if (peer.isBlocked || peer.friendship == FriendshipState.Blocked) return@filter false
        if (peer.friendship == FriendshipState.Friend) return@filter true

        val peerKnocks = knocksByPeer[conversation.peerId].orEmpty()
        val knockedFirst = peerKnocks.any { it.direction == Direction.Incoming }
        val outgoingChatAllowed = snapshot.messages[conversation.peerId]
            .orEmpty()
            .any { it.direction == Direction.Outgoing }
        val outgoingKnockAllowed = peerKnocks.any { it.direction == Direction.Outgoing }
        // Example: a non-friend with one unaccepted incoming knock and no outgoing message or
        // knock is hidden, while accepting that knock or sending a reply shows it.
        !knockedFirst || outgoingChatAllowed || outgoingKnockAllowed ||
            peerKnocks.any { it.direction == Direction.Incoming && it.status == RequestStatus.Accepted }
    }
}
