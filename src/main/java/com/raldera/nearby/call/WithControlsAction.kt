/*
 * Wraps a Core-Telecom control action in a coroutine block that runs it for one call, serialised
 * through the entry's control mutex. The block skips ended calls, waits for the controls, takes
 * the lock under a time limit, checks the call again and runs the action under a second limit.
 * Error results go to onTelecomControlFailure. Thrown errors and either timeout go to
 * onTelecomControlException, and other cancellations propagate.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import com.raldera.nearby.call.CallTelecomController.Companion.CONTROL_MUTEX_WAIT_TIMEOUT_MILLIS
import com.raldera.nearby.call.CallTelecomController.Companion.CONTROL_OPERATION_TIMEOUT_MILLIS
import com.raldera.nearby.call.CallTelecomController.Companion.NO_TERMINAL_CAUSE

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Only builds the block; the caller chooses where it runs, and results leave only through the
 * event sink or an exception.
 */
internal fun withControlsAction(
    entry: CallTelecomController.TelecomCall,
    callId: String,
    operation: TelecomControlOperation,
    action: suspend CallControlScope.(CallTelecomController.TelecomCall) -> CallControlResult?,
): suspend CoroutineScope.() -> Unit = {
        if (entry.terminalCause.get() != NO_TERMINAL_CAUSE) {
            null
        } else {
            (try { entry.controls.await() } catch (e: CancellationException) { null })?.let { controls ->
                runCatching {
                    // This limit covers the wait for the mutex and the action run under it.
                    withTimeout(CONTROL_MUTEX_WAIT_TIMEOUT_MILLIS) {
                        entry.controlMutex.withLock {
                            // Checked again because the call may have ended while the block waited
                            // for the controls or the lock.
                            if (entry.terminalCause.get() == NO_TERMINAL_CAUSE) {
                                runCatching {
                                    // Limits the action alone. If it fires while the outer limit
                                    // still has time, isActive is true, so the failure is reported
                                    // here and the lock is released normally.
                                    withTimeout(CONTROL_OPERATION_TIMEOUT_MILLIS) { controls.action(entry) }
                                }
                                    .onFailure { error ->
                                        when (error) {
                                            // With the outer limit run out, this scope is no longer
                                            // active: that timeout is reported once, below.
                                            is TimeoutCancellationException -> if (!isActive) throw error else entry.events.onTelecomControlException(
                                                callId = callId,
                                                operation = operation,
                                                error = IllegalStateException(
                                                    "Core-Telecom $operation timed out",
                                                    error,
                                                ),
                                            )
                                            is CancellationException -> throw error
                                            else -> entry.events.onTelecomControlException(
                                                callId = callId,
                                                operation = operation,
                                                error = error,
                                            )
                                        }
                                    }
                                    .getOrNull()
                                    ?.takeIf {
                                        // Only Error results are reported; success or null, as
                                        // from setSpeakerAction with no matching endpoint, sends
                                        // nothing.
                                        it is CallControlResult.Error
                                    }
                                    ?.let { result ->
                                        result as CallControlResult.Error
                                        entry.events.onTelecomControlFailure(callId, operation, result.errorCode)
                                    }
                            } else {
                                null
                            }
                        }
                    }
                }
                    .onFailure { error ->
                        if (error is TimeoutCancellationException) {
                            // Reached when the outer limit expires, including an inner timeout
                            // rethrown after it, so each expiry is reported once.
                            entry.events.onTelecomControlException(
                                callId = callId,
                                operation = operation,
                                error = IllegalStateException(
                                    "Core-Telecom $operation waited too long",
                                    error,
                                ),
                            )
                        } else {
                            // Other failures, including cancellation, propagate to the coroutine
                            // running this block.
                            throw error
                        }
                    }
            }
        }
}
