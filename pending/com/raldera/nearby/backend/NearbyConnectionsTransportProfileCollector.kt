package com.raldera.nearby.backend

import kotlinx.coroutines.flow.FlowCollector

private class NearbyConnectionsTransportProfileCollector(private val transport: NearbyConnectionsTransport) : FlowCollector<Pair<String, Set<String>>> {
    override suspend fun emit(value: Pair<String, Set<String>>) {
        // Changes arriving while stopped are ignored, not queued for later broadcast.
        if (!transport.started) return
        transport.scheduleSurfaceRefresh("local profile changed")
        transport.broadcastProfile()
    }
}
