package com.raldera.nearby.backend

/** Find Friend response for a session. */
data class FindResponsePacket(
    val sessionId: String,
    val decision: FindDecision,
)
