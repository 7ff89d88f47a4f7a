/*
 * Value type holding the origin and envelope ids of one packet.
 */
package com.raldera.nearby.backend

data class MeshHopAck(
    val originId: String,
    val envelopeId: String,
)
