/*
 * Copies each emitted list of available call endpoints onto a TelecomCall entry, replacing
 * whatever list was stored before.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallEndpointCompat

import kotlinx.coroutines.flow.FlowCollector

internal class AvailableEndpointsCollector(
    private val entry: CallTelecomController.TelecomCall,
) : FlowCollector<List<CallEndpointCompat>> {
    override suspend fun emit(value: List<CallEndpointCompat>) {
        entry.availableEndpoints = value
    }
}
