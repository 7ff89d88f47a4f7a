/*
 * One outbox entry: an envelope queued for a peer, with its attempt count.
 */
package com.raldera.nearby.backend

data class DiagnosticOutboxItem(
    val envelopeId: String,
    val peerId: String,
    val type: PacketType,
    val attempts: Int,
    val relayCustody: Boolean,
)
