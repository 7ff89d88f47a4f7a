/*
 * One mailbox entry: its server sequence number, the raw envelope bytes and the origin's public
 * key.
 */
package com.raldera.nearby.backend

data class RelayMailboxEnvelope(
    val serverSequence: Long,
    val wireEnvelope: ByteArray,
    val originPublicKey: String
)
