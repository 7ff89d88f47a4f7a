/*
 * Relays a system set-inactive request to the sink, keyed by the session's call id.
 */
package com.raldera.nearby.call

internal suspend fun setSystemCallInactive(
    sink: CallTelecomEventSink,
    session: CallSession,
) {
    sink.onSystemSetInactive(session.callId)
}
