package com.raldera.nearby.backend

import com.raldera.nearby.backend.NearbyConnectionsTransport.AdvertisedPeer
import kotlinx.coroutines.delay

/**
 * Fallback connector. After a delay, re-requests a connection to the endpoint once, but only while discovery
 * is still in the same generation, the endpoint still advertises the same peer, and neither a connection, a
 * pending request, an auth token nor a session for that peer exists.
 */
private suspend fun NearbyConnectionsTransport.checkEndpointAfterDelay(generation: Long, endpointId: String, originalPeer: AdvertisedPeer) {
    // Waits 20 seconds so the normal connection path can finish first; the checks below see state
    // as it stands afterwards.
    delay(20_000L)
    // A generation mismatch means discovery restarted after this check was scheduled.
    if (started && generation == discoveryGeneration && endpointHints[endpointId]?.deviceId == originalPeer.deviceId && endpointId !in connectedEndpoints && endpointId !in requestedEndpoints && !authTokens.containsKey(endpointId) &&
        sessions.values.none { it.profile.deviceId == originalPeer.deviceId }
    ) requestConnection(endpointId)
}
