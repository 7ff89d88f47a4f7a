package com.raldera.nearby.backend

fun computeConversations(
    messages: Map<String, List<Message>>,
    knocks: List<Knock> = emptyList()
): List<Conversation> {
    // Holds every urgent knock per peer, not just the newest; non-urgent knocks never affect a
    // conversation.
    val latestKnockByPeer = knocks
        .filter { it.urgent }
        .groupBy(Knock::peerId)
    // The key union gives a peer with only urgent knocks a conversation too.
    return (messages.keys + latestKnockByPeer.keys)
        .map { peerId ->
            val messageItems = messages[peerId].orEmpty()
            // Ties on createdAt are broken by id, so the pick is deterministic.
            val latestMessage = messageItems.maxWithOrNull(
                compareBy<Message> { it.createdAt }.thenBy { it.id },
            )
            val latestKnock = latestKnockByPeer[peerId].orEmpty()
                .maxWithOrNull(compareBy<Knock> { it.createdAt }.thenBy { it.id })
            // A peer whose message list is empty and has no urgent knock is dropped.
            if (latestMessage == null && latestKnock == null) return@map null

            // An urgent knock at least as recent as the latest message takes over the preview.
            val useKnock = latestKnock != null && (latestMessage == null || latestKnock.createdAt >= latestMessage.createdAt)
            val preview = when {
                useKnock -> "Urgent alert: ${latestKnock.message}"
                latestMessage != null -> latestMessage.text
                else -> ""
            }
            Conversation(
                peerId = peerId,
                latestMessage = preview,
                latestAt = if (useKnock) latestKnock.createdAt else latestMessage?.createdAt ?: 0L,
                unread = messageItems.count { it.direction == Direction.Incoming && !it.isRead },
                hasQueuedOutgoing = messageItems.any {
                    it.direction == Direction.Outgoing && it.delivery == DeliveryState.Queued
                } || latestKnockByPeer[peerId].orEmpty().any {
                    it.direction == Direction.Outgoing && it.delivery == DeliveryState.Queued
                },
            )
        }
        .filterNotNull()
        .sortedWith(compareByDescending<Conversation> { it.latestAt }.thenBy { it.peerId })
}
