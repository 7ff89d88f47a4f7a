/*
 * Waits timeoutMs, then fails the session only if context is still current, checked by identity
 * under sessionLock; cancelling during delay skips the failure.
 */
package com.raldera.nearby.backend

import kotlinx.coroutines.delay

internal suspend fun UwbCoordinator.failIfStillCurrent(
    timeoutMs: Long,
    context: UwbCoordinator.SessionContext,
    message: String,
) {
    delay(timeoutMs)
    val isCurrent = synchronized(sessionLock) { current === context }
    if (isCurrent) {
        failSession(context, message)
    }
}
