/*
 * Reports each change of the call's current audio endpoint to the event sink until collection
 * ends.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.collectAudioRoute(
    events: CallTelecomEventSink,
    session: CallSession,
) {
    currentCallEndpoint.collect(RouteChangeCollector(events, session))
}
