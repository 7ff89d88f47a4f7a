/*
 * Outbox position given by a creation time paired with an envelope ID.
 */
package com.raldera.nearby.backend

data class RelayOutboxCursor(
    val createdAt: Long,
    val envelopeId: String
)
