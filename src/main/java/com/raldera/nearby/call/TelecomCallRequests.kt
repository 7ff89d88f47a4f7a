package com.raldera.nearby.call

import android.telecom.DisconnectCause

/** The callbacks Core-Telecom runs when the system answers, ends, resumes or holds a call. */
internal fun onAnswerRequest(sink: CallTelecomEventSink, session: CallSession): suspend (Int) -> Unit =
    { callType -> answerSystemCall(sink, session, callType) }

internal fun onDisconnectRequest(
    sink: CallTelecomEventSink,
    session: CallSession,
): suspend (DisconnectCause) -> Unit = { cause -> disconnectSystemCall(sink, session, cause) }

internal fun onSetActiveRequest(sink: CallTelecomEventSink, session: CallSession): suspend () -> Unit =
    { setSystemCallActive(sink, session) }

internal fun onSetInactiveRequest(sink: CallTelecomEventSink, session: CallSession): suspend () -> Unit =
    { setSystemCallInactive(sink, session) }
