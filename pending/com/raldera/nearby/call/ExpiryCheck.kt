package com.raldera.nearby.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun expiryCheck(
    session: CallSession,
    coordinator: CallCoordinator,
    token: String,
) {
    // Waits at least 1 ms, so a deadline already past still suspends once before checking.
    delay((session.expiresAt - coordinator.clock()).coerceAtLeast(1L))
    // Only the expiry job that still owns the token may end the call.
    val ended = synchronized(coordinator.lock) {
        // A replaced or cleared token makes remove fail, so a stale job ends nothing.
        if (!coordinator.expiryTokens.remove(session.callId, token)) {
            return@synchronized null
        }
        coordinator.claimEndedCallLocked(
            callId = session.callId,
            reason = CallEndReason.Missed,
            allowedPhases = setOf(CallPhase.Dialing, CallPhase.Ringing),
        ) ?: return@synchronized null
    } ?: return
    coordinator.finishEndedCall(
        session = ended,
        reason = CallEndReason.Missed,
        ownCallHistory = false,
        playSound = true,
    )
    // Only the callee records and notifies a missed call.
    if (ended.direction == CallDirection.Incoming) {
        coordinator.missedEvents.recordMissedCall(ended.peerId, ended.callId, coordinator.clock())
        coordinator.notifier.showMissed(ended.peerId, ended.peerName, ended.callId)
    }
    // The signal is sent outside the lock and after local cleanup, without waiting for delivery.
    coordinator.scope.launch {
        coordinator.signalRouter.sendEverywhere(coordinator.signal(ended, CallSignalKind.Missed, reason = "missed"))
    }
}
