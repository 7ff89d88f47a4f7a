package com.raldera.nearby.backend

import kotlinx.coroutines.flow.FlowCollector

private class NearbyConnectionsTransportBlockedPeersCollector(private val transport: NearbyConnectionsTransport) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emitted id is rechecked against the repository, so an unblocked id disconnects
        // nothing.
        if (!transport.repository.isPeerBlocked(value)) return
        // Every session with that device id is cleaned up.
        transport.sessions.values.filter { it.profile.deviceId == value }.forEach {
            transport.cleanupEndpoint(it.endpointId, it.endpointEpoch, carrierLost = true, inviteSafe = true, notifyUi = true)
        }
    }
}
