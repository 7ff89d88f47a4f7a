package com.raldera.nearby.backend

import kotlinx.coroutines.flow.FlowCollector

private class NearbyConnectionsTransportOutboxCollector(private val transport: NearbyConnectionsTransport) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Pending outbox items are recovered before the mesh queue is flushed.
        transport.recoverPendingOutbox()
        transport.flushMesh()
    }
}
