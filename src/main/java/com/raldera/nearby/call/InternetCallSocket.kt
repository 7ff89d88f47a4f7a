/*
 * A closable, suspending channel for sending and receiving binary call frames.
 */
package com.raldera.nearby.call

import java.io.Closeable

interface InternetCallSocket : Closeable {
  suspend fun sendBinary(frame: ByteArray): Boolean

  suspend fun receiveBinary(): ByteArray?
}
