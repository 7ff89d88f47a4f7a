/*
 * Checks availability for each peer and opens internet call sockets from request details.
 */
package com.raldera.nearby.call

interface InternetCallSocketFactory {
  fun isAvailable(peerId: String): Boolean

  suspend fun open(request: InternetCallSocketRequest): InternetCallSocket
}
