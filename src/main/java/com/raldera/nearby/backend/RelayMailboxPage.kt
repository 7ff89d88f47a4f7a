/*
 * One page of mailbox envelopes, plus a nullable cursor for fetching the next page.
 */
package com.raldera.nearby.backend

data class RelayMailboxPage(
    val envelopes: List<RelayMailboxEnvelope>,
    val nextCursor: String?
)
