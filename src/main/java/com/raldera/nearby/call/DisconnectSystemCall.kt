/*
 * Relays a system disconnect, with its cause, to the sink under this session's call id.
 */
package com.raldera.nearby.call

import android.telecom.DisconnectCause

internal suspend fun disconnectSystemCall(
    sink: CallTelecomEventSink,
    session: CallSession,
    cause: DisconnectCause,
) {
    sink.onSystemDisconnect(session.callId, cause)
}
