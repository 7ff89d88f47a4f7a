package com.raldera.nearby.backend

/**
 * Received bytes go unparsed to handlePacket with the same endpoint epoch.
 */
private suspend fun NearbyConnectionsTransport.handleReceivedPayload(endpointId: String, endpointEpoch: Long, bytes: ByteArray) = handlePacket(endpointId, endpointEpoch, bytes)
