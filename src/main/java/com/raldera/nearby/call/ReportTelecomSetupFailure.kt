/*
 * Tells the sink that telecom setup failed for this session, passing a new IllegalStateException
 * as the error.
 */
package com.raldera.nearby.call

internal fun reportTelecomSetupFailure(
    events: CallTelecomEventSink,
    session: CallSession,
) {
    events.onTelecomSetupFailure(
        callId = session.callId,
        error = IllegalStateException("System calling is unavailable"),
    )
}
