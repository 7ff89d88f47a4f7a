/*
 * Holds one call's state: peer, direction, phase, timing, routes, codec and audio controls, with a
 * flag that selects looped range-test audio.
 */
package com.raldera.nearby.call

/**
 * connectedAt, endedAt, endReason and codec default to null and routes to empty, so a new session
 * needs only identity, direction, phase and its creation and expiry times.
 */
data class CallSession(
    val callId: String,
    val peerId: String,
    val peerName: String,
    val direction: CallDirection,
    val phase: CallPhase,
    val createdAt: Long,
    val expiresAt: Long,
    val connectedAt: Long? = null,
    val endedAt: Long? = null,
    val endReason: CallEndReason? = null,
    val routes: Set<CallRoute> = emptySet(),
    val codec: String? = null,
    val muted: Boolean = false,
    val speaker: Boolean = false,
    val audioRoute: CallAudioRoute = CallAudioRoute.Unknown,
    val mediaReady: Boolean = false,
    val rangeTestAudio: Boolean = false
)
