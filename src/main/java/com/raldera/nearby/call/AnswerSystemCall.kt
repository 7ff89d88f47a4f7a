package com.raldera.nearby.call

// Answer callback for the system call; the requested call type is not used.
internal suspend fun answerSystemCall(
    sink: CallTelecomEventSink,
    session: CallSession,
    @Suppress("UNUSED_PARAMETER") callType: Int,
) {
    // Only the call id is forwarded; the sink performs the answer.
    sink.onSystemAnswer(session.callId)
}
