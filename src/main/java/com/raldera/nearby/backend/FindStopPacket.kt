package com.raldera.nearby.backend

/** Notifies the peer that a Find session has ended. */
data class FindStopPacket(
    val sessionId: String,
    val reason: String,
)
