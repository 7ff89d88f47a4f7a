/*
 * Value type for an ingress decision; only accepted is required, other fields default to null or
 * false.
 */
package com.raldera.nearby.backend

data class MeshIngressResult(
    val accepted: Boolean,
    val key: MeshPacketKey? = null,
    val sendHopAck: Boolean = false,
    val needsPhoto: Boolean = false,
    val shouldForward: Boolean = false,
    val receiveOutcome: ReceiveOutcome? = null,
)
