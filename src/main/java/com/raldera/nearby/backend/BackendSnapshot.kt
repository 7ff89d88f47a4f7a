/*
 * Bundles backend state: local profile, peers, friend requests, knocks, messages keyed by peer id,
 * conversations, transport status and knock and alert toggles. Every field except profile has a
 * default (empty, Stopped, null or true), so a profile alone is enough to build one.
 */
package com.raldera.nearby.backend

data class BackendSnapshot(
    val profile: LocalProfile,
    val peers: List<Peer> = emptyList(),
    val friendRequests: List<FriendRequest> = emptyList(),
    val knocks: List<Knock> = emptyList(),
    val messages: Map<String, List<Message>> = emptyMap(),
    val conversations: List<Conversation> = emptyList(),
    val transportState: TransportState = TransportState.Stopped,
    val transportMessage: String? = null,
    val acceptingKnocks: Boolean = true,
    val friendAlerts: Boolean = true,
    val nearbyAlerts: Boolean = true,
    val transferProgress: Map<String, Int> = emptyMap(),
    val directLinks: Map<String, DirectLinkState> = emptyMap(),
)
