/*
 * Collector that runs an immediate transport sync for each Unit emitted upstream.
 */
package com.raldera.nearby.backend

import kotlinx.coroutines.flow.FlowCollector

internal class RelayTransportSyncCollector(
    private val transport: RelayTransport
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        transport.syncNow()
    }
}
