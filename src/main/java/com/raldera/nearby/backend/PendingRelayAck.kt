package com.raldera.nearby.backend

/** Acknowledgement of an envelope, queued to be handed back to a peer. */
data class PendingRelayAck(
    val peerId: String,
    val acknowledgedEnvelopeId: String,
    val queuedAt: Long
)
