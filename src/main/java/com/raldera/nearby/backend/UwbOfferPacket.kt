/*
 * Groups the ranging parameters and key bytes for one UWB session offer.
 */
package com.raldera.nearby.backend

data class UwbOfferPacket(
    val sessionId: String,
    val controllerAddress: ByteArray,
    val channel: Int,
    val preambleIndex: Int,
    val rangingSessionId: Int,
    val configType: Int,
    val sessionKey: ByteArray,
)
