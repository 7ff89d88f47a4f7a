/*
 * Forwards a call ID and error to the coordinator's media-failure handler.
 */
package com.raldera.nearby.call

internal class MediaFailureRoute(private val receiver: CallCoordinator) : (String, Throwable) -> Unit {
    override fun invoke(callId: String, error: Throwable) {
        receiver.onMediaFailure(callId, error)
    }
}
