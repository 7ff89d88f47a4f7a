package com.raldera.nearby.backend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NearbyConnectionsTransportProfileMapFlow(private val flow: Flow<BackendSnapshot>) : Flow<Pair<String, Set<String>>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Set<String>>>) {
        // Each collect subscribes to the snapshot flow anew and maps every emission.
        flow.collect(NearbyConnectionsTransportProfileMapCollector(collector))
    }
}
