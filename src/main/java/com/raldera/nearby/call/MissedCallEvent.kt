/*
 * Records which peer's call was missed and when it was created.
 */
package com.raldera.nearby.call

data class MissedCallEvent(
  val peerId: String,
  val callId: String,
  val createdAt: Long,
)
