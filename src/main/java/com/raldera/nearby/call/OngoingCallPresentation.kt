/*
 * Call id, peer id, peer name and text used to build the ongoing-call notification.
 */
package com.raldera.nearby.call

internal data class OngoingCallPresentation(
    val callId: String,
    val peerId: String,
    val peerName: String,
    val text: String,
)
