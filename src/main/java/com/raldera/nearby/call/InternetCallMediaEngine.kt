/*
 * Adds internet-call hooks to the media engine; by default they ignore signals and report routes
 * as ready.
 */
package com.raldera.nearby.call

internal interface InternetCallMediaEngine : CallMediaEngine {
  fun receiveSignal(signal: CallSignal) = Unit

  fun attachSignaling(signaling: InternetCallSignaling) = Unit

  suspend fun prepareInternetRoute(session: CallSession): Boolean = true
}
