/*
 * Describes one find session's peer, role, phase and latest distance and angle readings, with
 * optional fields null until set.
 */
package com.raldera.nearby.backend

data class UwbSessionState(
    val sessionId: String? = null,
    val peerId: String? = null,
    val role: FindRole? = null,
    val phase: FindPhase = FindPhase.Idle,
    val distanceMeters: Float? = null,
    val azimuthDegrees: Float? = null,
    val elevationDegrees: Float? = null,
    val message: String? = null,
    val updatedAt: Long = 0L,
) {
    /**
     * True only for the four in-progress phases, so Idle and any other phase count as not live.
     */
    val isLive: Boolean
        get() = phase == FindPhase.Requesting ||
            phase == FindPhase.AwaitingApproval ||
            phase == FindPhase.Connecting ||
            phase == FindPhase.Ranging
}
