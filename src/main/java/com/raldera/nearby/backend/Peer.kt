/*
 * Immutable record of one device: its identity, optional keys, presence, friendship and alert
 * flags. Only deviceId and displayName are required; every other field defaults to null, false,
 * 0L, None or empty.
 */
package com.raldera.nearby.backend

data class Peer(
    val deviceId: String,
    val displayName: String,
    val publicKey: String? = null,
    val encryptionPublicKey: String? = null,
    val isNearby: Boolean = false,
    val isConnected: Boolean = false,
    val lastSeenAt: Long = 0L,
    val friendship: FriendshipState = FriendshipState.None,
    val isFavorite: Boolean = false,
    val prominentAlerts: Boolean = false,
    val nearbyAlerts: Boolean = false,
    val isBlocked: Boolean = false,
    val capabilities: Set<String> = emptySet(),
    val allowFinding: Boolean = false
)
