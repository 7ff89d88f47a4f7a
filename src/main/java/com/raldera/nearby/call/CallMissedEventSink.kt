package com.raldera.nearby.call

/**
 * Receives missed-call reports; CallHistoryStore persists them and drops duplicate callIds.
 */
interface CallMissedEventSink {
    fun recordMissedCall(peerId: String, callId: String, at: Long)
}
