/*
 * Checks for a direct link to a peer and sends a call stream over it.
 */
package com.raldera.nearby.call

import java.io.InputStream

interface DirectCallStreamTransport {
  fun hasDirectLink(peerId: String): Boolean

  fun sendCallStream(
    peerId: String,
    callId: String,
    stream: InputStream,
  ): CallStreamHandle?
}
