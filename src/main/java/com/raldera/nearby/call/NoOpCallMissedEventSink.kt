/*
 * Implements the missed-call sink by discarding every record.
 */
package com.raldera.nearby.call

object NoOpCallMissedEventSink : CallMissedEventSink {
  override fun recordMissedCall(peerId: String, callId: String, at: Long) = Unit
}
