/*
 * Forwards a single string value to the coordinator's media-ready handler.
 */
package com.raldera.nearby.call

internal class MediaReadyRoute(private val receiver: CallCoordinator) : (String) -> Unit {
    override fun invoke(value: String) {
        receiver.onMediaReady(value)
    }
}
