/*
 * Identifies the call, peer, direction and codec used to open a socket.
 */
package com.raldera.nearby.call

data class InternetCallSocketRequest(
  val callId: String,
  val peerId: String,
  val direction: CallDirection,
  val codec: String,
)
