/*
 * Pairs a peer with its runtime record, which may be null, plus a relay flag and a queued item
 * count.
 */
package com.raldera.nearby.backend

data class DiagnosticPeerSnapshot(
    val peer: Peer,
    val runtime: DiagnosticPeerRuntime?,
    val relayActivity: Boolean,
    val queuedItems: Int
)
