/*
 * Turns backend friend requests and knocks into UI request rows, using only incoming entries that
 * are still pending. projectPendingContactRequests merges both sources, puts urgent entries first
 * and then the newest, and keeps one row per peer that carries that peer's total request count.
 * projectConversationContactRequests looks at a single peer, keeps at most its best knock and
 * newest friend request, and orders them by urgency, then recency. Both are pure functions of
 * their arguments.
 */
package com.raldera.nearby.ui.model

import com.raldera.nearby.backend.Direction
import com.raldera.nearby.backend.FriendRequest
import com.raldera.nearby.backend.Knock
import com.raldera.nearby.backend.RequestStatus

/**
 * Common shape that lets friend requests and knocks be sorted and deduplicated together; friend
 * requests always map to urgent = false.
 */
private data class ContactRequestCandidate(
    val peerId: String,
    val message: String,
    val createdAt: Long,
    val urgent: Boolean
)

/** Unifies incoming pending knocks and friend requests into one row per peer. */
fun projectPendingContactRequests(
    friendRequests: List<FriendRequest>,
    knocks: List<Knock>,
    now: Long
): List<KnockRequest> {
    val friendRows = friendRequests.filter {
        it.direction == Direction.Incoming && it.status == RequestStatus.Pending
    }.map {
        ContactRequestCandidate(
            peerId = it.peerId,
            message = it.message.ifBlank { "Wants to be friends" },
            createdAt = it.createdAt,
            urgent = false
        )
    }
    val knockRows = knocks.filter {
        it.direction == Direction.Incoming && it.status == RequestStatus.Pending
    }.map {
        ContactRequestCandidate(
            peerId = it.peerId,
            message = it.message,
            createdAt = it.createdAt,
            urgent = it.urgent
        )
    }
    /**
     * Counted before deduplication, so it covers every entry from both sources: a peer with one
     * friend request and two knocks gets requestCount 3, and getValue cannot miss because each
     * surviving peer came from this same list.
     */
    val unreadCounts = (friendRows + knockRows).groupingBy { it.peerId }.eachCount()
    /**
     * distinctBy keeps the first entry per peer, so the sort decides which one survives: an urgent
     * knock beats a newer non-urgent entry, and otherwise the newest wins.
     */
    return (friendRows + knockRows)
        .sortedWith(compareByDescending<ContactRequestCandidate> { it.urgent }.thenByDescending { it.createdAt })
        .distinctBy { it.peerId }
        .map {
            KnockRequest(
                personId = it.peerId,
                message = it.message,
                time = relativeTime(it.createdAt, now),
                urgent = it.urgent,
                requestCount = unreadCounts.getValue(it.peerId)
            )
        }
}

fun projectConversationContactRequests(
    friendRequests: List<FriendRequest>,
    knocks: List<Knock>,
    peerId: String,
    hasContactAccess: Boolean
): List<ConversationContactRequest> {
    val knock = knocks
        .filter {
            it.peerId == peerId &&
                it.direction == Direction.Incoming &&
                it.status == RequestStatus.Pending
        }
        .maxWithOrNull(compareBy<Knock> { it.urgent }.thenBy { it.createdAt })
        ?.let {
            TimedConversationRequest(
                request = ConversationContactRequest(
                    kind = ConversationRequestKind.Contact,
                    preview = it.message,
                    urgent = it.urgent,
                    count = knocks.count { candidate ->
                        candidate.peerId == peerId &&
                            candidate.direction == Direction.Incoming &&
                            candidate.status == RequestStatus.Pending
                    },
                    blocksMessaging = !hasContactAccess
                ),
                createdAt = it.createdAt
            )
        }

    val friendRequest = friendRequests
        .filter {
            it.peerId == peerId &&
                it.direction == Direction.Incoming &&
                it.status == RequestStatus.Pending
        }
        .maxByOrNull { it.createdAt }
        ?.let {
            TimedConversationRequest(
                request = ConversationContactRequest(
                    kind = ConversationRequestKind.Friend,
                    preview = it.message.ifBlank { "Wants to be friends" }
                ),
                createdAt = it.createdAt
            )
        }

    // Yields zero to two requests, urgent first and then newest first, so the caller can treat the
    // head as the most pressing one.
    return listOfNotNull(knock, friendRequest)
        .sortedWith(
            compareByDescending<TimedConversationRequest> { it.request.urgent }
                .thenByDescending { it.createdAt }
        )
        .map { it.request }
}
