/*
 * Pairs a session identifier with the controlee's address bytes.
 */
package com.raldera.nearby.backend

data class UwbAnswerPacket(
    val sessionId: String,
    val controleeAddress: ByteArray,
)
