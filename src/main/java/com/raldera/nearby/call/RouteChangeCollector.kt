/*
 * Turns each current-endpoint update into an audio-route event for the session's call, converting
 * the endpoint type through endpointTypeToAudioRoute.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallEndpointCompat

import kotlinx.coroutines.flow.FlowCollector

internal class RouteChangeCollector(
    private val events: CallTelecomEventSink,
    private val session: CallSession,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        // Only the endpoint's type reaches the sink; no other field of the emitted endpoint is
        // read.
        events.onSystemAudioRouteChanged(
            callId = session.callId,
            route = endpointTypeToAudioRoute(value.type),
        )
    }
}
