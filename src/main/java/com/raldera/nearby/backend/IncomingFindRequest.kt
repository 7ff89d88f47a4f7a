/*
 * Holds a peer's find request for a session and its expiry time.
 */
package com.raldera.nearby.backend

data class IncomingFindRequest(
    val sessionId: String,
    val peerId: String,
    val expiresAt: Long
)
