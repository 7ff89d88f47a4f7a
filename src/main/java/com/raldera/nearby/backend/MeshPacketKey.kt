/*
 * Value type identifying a packet by origin id and envelope id together.
 */
package com.raldera.nearby.backend

data class MeshPacketKey(
    val originId: String,
    val envelopeId: String,
)
