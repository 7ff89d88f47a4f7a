package com.raldera.nearby.backend

import kotlinx.coroutines.flow.FlowCollector

private class NearbyConnectionsTransportProfileMapCollector(private val collector: FlowCollector<Pair<String, Set<String>>>) : FlowCollector<BackendSnapshot> {
    override suspend fun emit(value: BackendSnapshot) {
        // Forwards only display name and capabilities; other snapshot fields are dropped.
        collector.emit(value.profile.displayName to value.profile.capabilities)
    }
}
