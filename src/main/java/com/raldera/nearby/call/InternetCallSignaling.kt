/*
 * Refreshes a call's signaling and sends signals, each reporting success as a Boolean.
 */
package com.raldera.nearby.call

interface InternetCallSignaling {
  suspend fun refresh(callId: String): Boolean

  suspend fun send(
    callId: String,
    kind: CallSignalKind,
    mediaPayload: String,
  ): Boolean
}
