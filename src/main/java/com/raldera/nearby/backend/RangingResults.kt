/*
 * Turns each ranging result into a session update through updateSession. Initialization moves to
 * Connecting and a position moves to Ranging with checked readings. A peer disconnect or failure
 * throws RangingStoppedException with a short user message.
 */
package com.raldera.nearby.backend

import androidx.core.uwb.RangingResult

internal fun UwbCoordinator.handleRangingResult(
    context: UwbCoordinator.SessionContext,
    result: RangingResult,
) {
    when (result) {
        is RangingResult.RangingResultInitialized ->
            updateSession(context, UwbSessionState::connectingState)
        is RangingResult.RangingResultPosition ->
            updateSession(context) { state -> state.positionState(result) }
        is RangingResult.RangingResultPeerDisconnected ->
            throw UwbCoordinator.RangingStoppedException("Connection lost.")
        is RangingResult.RangingResultFailure ->
            throw UwbCoordinator.RangingStoppedException("Finding stopped.")
    }
}

private fun UwbSessionState.connectingState(): UwbSessionState =
    copy(
        phase = FindPhase.Connecting,
        message = "Getting distance…",
    )

private fun UwbSessionState.positionState(
    result: RangingResult.RangingResultPosition,
): UwbSessionState {
    // Invalid or out-of-range readings are dropped so the previous value is kept.
    val distance = result.position.distance?.value?.takeIf { it.isFinite() && it >= 0f }
    // Angles must be finite and within -90..90, so an azimuth of 120f becomes null and the
    // previous azimuth stays.
    val azimuth = result.position.azimuth?.value?.takeIf { it.isFinite() && it in -90f..90f }
    val elevation = result.position.elevation?.value?.takeIf { it.isFinite() && it in -90f..90f }
    // The hint appears only while no distance has ever been kept; a reading of -1f with
    // distanceMeters 2.5 keeps 2.5 and clears the message.
    return copy(
        phase = FindPhase.Ranging,
        distanceMeters = distance ?: distanceMeters,
        azimuthDegrees = azimuth ?: azimuthDegrees,
        elevationDegrees = elevation ?: elevationDegrees,
        message = if (distance == null && distanceMeters == null) {
            "Move the phones closer."
        } else {
            null
        },
    )
}
