/*
 * Sends a call signal over its route, returning a Boolean result.
 */
package com.raldera.nearby.call

interface CallSignalPath {
    val route: CallRoute

    suspend fun send(signal: CallSignal): Boolean
}
