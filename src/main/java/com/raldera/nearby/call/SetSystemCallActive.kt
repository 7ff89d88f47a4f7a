/*
 * Relays a system set-active request to the sink, keyed by the session's call id.
 */
package com.raldera.nearby.call

internal suspend fun setSystemCallActive(
    sink: CallTelecomEventSink,
    session: CallSession,
) {
    sink.onSystemSetActive(session.callId)
}
