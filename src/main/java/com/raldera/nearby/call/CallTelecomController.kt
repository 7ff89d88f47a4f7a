/*
 * Registers the app with Core-Telecom through CallsManager, then tracks each call by id in a
 * concurrent map of TelecomCall entries and runs answer, active, inactive, speaker and disconnect
 * requests as coroutines on one shared scope. Each entry holds the call's control scope as a
 * deferred, its setup state, the first terminal disconnect cause and a mutex that serializes
 * control actions with disconnect retries. A setup watchdog abandons entries still Pending after
 * the setup timeout, and a recorded disconnect starts a 30 s grace timer that releases the entry.
 * Releasing removes only that exact entry from the map and cancels its deferred and jobs.
 * Disconnects are retried under bounded policies, with failures reported periodically.
 */
package com.raldera.nearby.call

import android.Manifest
import android.content.Context
import android.telecom.DisconnectCause
import androidx.annotation.RequiresPermission
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout

internal class CallTelecomController(context: Context) {
    internal companion object {
        /**
         * Sentinel meaning no disconnect has been recorded; disconnect only proceeds when its
         * compareAndSet swaps this value out, so only the first cause for an entry is kept.
         */
        const val NO_TERMINAL_CAUSE = Int.MIN_VALUE
        const val INITIAL_TERMINAL_DISCONNECT_ATTEMPTS = 3
        const val TERMINAL_DISCONNECT_REPORT_INTERVAL = 12
        const val TERMINAL_DISCONNECT_RETRY_MILLIS = 250L
        const val TERMINAL_CONTROL_GRACE_MILLIS = 30_000L
        const val CONTROL_MUTEX_WAIT_TIMEOUT_MILLIS = 6_000L
        const val CONTROL_OPERATION_TIMEOUT_MILLIS = 5_000L
    }

    internal val callsManager = CallsManager(context.applicationContext)
    /**
     * The SupervisorJob keeps one failed call coroutine from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val registered = AtomicBoolean(false)
    internal val calls = ConcurrentHashMap<String, TelecomCall>()

    @RequiresPermission(Manifest.permission.MANAGE_OWN_CALLS)
    fun register(): Boolean {
        // A registration that throws leaves the flag false and returns false, so the next call
        // tries to register again.
        if (registered.get()) return true
        return runCatching {
            callsManager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
            registered.set(true)
        }.isSuccess
    }

    fun add(session: CallSession, events: CallTelecomEventSink) {
        if (!register()) {
            scope.launch { reportTelecomSetupFailure(events, session) }
            return
        }
        val entry = TelecomCall(events)
        // A duplicate call id is ignored, leaving the first entry and its add job in place.
        if (calls.putIfAbsent(session.callId, entry) != null) return
        // Started lazily so addJob is stored and the watchdog scheduled before the body can run,
        // letting releaseEntry cancel it from the start.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            @Suppress("MissingPermission")
            addCallJob(session, entry, events)
        }
        entry.addJob = job
        scheduleSetupWatchdog(session.callId, entry)
        job.start()
    }

    fun answer(callId: String) = withControls(callId, TelecomControlOperation.Answer, answerCall)

    fun setActive(callId: String) = withControls(callId, TelecomControlOperation.SetActive, setActiveCall)

    fun setInactive(callId: String) = withControls(callId, TelecomControlOperation.SetInactive, setInactiveCall)

    fun disconnect(callId: String, cause: Int = DisconnectCause.LOCAL) {
        val entry = calls[callId] ?: return
        // A repeated disconnect, even with a different cause, is ignored once a cause is recorded.
        if (!entry.terminalCause.compareAndSet(NO_TERMINAL_CAUSE, cause)) return
        // If the entry is released before setup completes, disconnectCall ends quietly.
        scope.launch { disconnectCall(callId, entry, cause) }
        scheduleTerminalAbandonment(callId)
    }

    fun setSpeaker(callId: String, enabled: Boolean) =
        withControls(callId, TelecomControlOperation.ChangeAudioRoute, setSpeakerAction(enabled))

    private fun withControls(
        callId: String,
        operation: TelecomControlOperation,
        action: suspend CallControlScope.(TelecomCall) -> CallControlResult?,
    ) {
        // Unknown or already released call ids are dropped silently.
        val entry = calls[callId] ?: return
        scope.launch(block = withControlsAction(entry, callId, operation, action))
    }

    private fun scheduleTerminalAbandonment(callId: String) {
        val entry = calls[callId] ?: return
        synchronized(entry) {
            // Checked under the entry's lock so at most one abandonment timer exists per entry.
            if (entry.terminalAbandonmentJob != null) return
            entry.terminalAbandonmentJob = scope.launch {
                delay(TERMINAL_CONTROL_GRACE_MILLIS)
                // Does nothing if the map now holds a different entry for this id or no terminal
                // cause is set.
                if (calls[callId] !== entry || entry.terminalCause.get() == NO_TERMINAL_CAUSE) return@launch
                entry.setupState.set(TelecomSetupState.Abandoned)
                releaseEntry(callId, entry)
            }
        }
    }

    private fun scheduleSetupWatchdog(callId: String, entry: TelecomCall) {
        synchronized(entry) {
            if (entry.setupWatchdogJob != null) return
            entry.setupWatchdogJob = scope.launch {
                delay(TelecomLifecyclePolicy.SetupTimeoutMillis)
                // When a disconnect came first, the setup is still abandoned but without a failure
                // report.
                val terminalBeforeSetup = entry.terminalCause.get() != NO_TERMINAL_CAUSE
                abandonPendingSetup(
                    callId = callId,
                    entry = entry,
                    reportFailure = !terminalBeforeSetup,
                )
            }
        }
    }

    private fun abandonPendingSetup(callId: String, entry: TelecomCall, reportFailure: Boolean) {
        // Only a Pending setup can be abandoned, so a watchdog firing after setup reached Ready or
        // Abandoned does nothing.
        if (!entry.setupState.compareAndSet(TelecomSetupState.Pending, TelecomSetupState.Abandoned)) return
        releaseEntry(callId, entry)
        if (reportFailure) {
            entry.events.onTelecomSetupFailure(
                callId,
                IllegalStateException(
                    "Core-Telecom did not provide call controls within 10000 ms",
                ),
            )
        }
    }

    private fun releaseEntry(callId: String, entry: TelecomCall) {
        // Two-argument remove deletes the mapping only if it still points at this entry, so a
        // newer entry under the same id survives.
        calls.remove(callId, entry)
        // Cancelling the deferred means anything awaiting controls for this entry is cancelled
        // instead of waiting.
        entry.controls.cancel()
        entry.setupWatchdogJob?.cancel()
        entry.terminalAbandonmentJob?.cancel()
        entry.addJob?.cancel()
    }

    /**
     * Uses the recorded terminal cause, or LOCAL when none was set, with the abandoned policy,
     * which does not stop when the entry leaves the map.
     */
    internal fun closeAbandonedCall(
        callId: String,
        entry: TelecomCall,
        controls: CallControlScope,
    ) {
        scope.launch {
            disconnectUntilClosed(
                callId = callId,
                entry = entry,
                controls = controls,
                cause = entry.terminalCause.get().takeIf { it != NO_TERMINAL_CAUSE } ?: DisconnectCause.LOCAL,
                keepRetryingWhileOwned = false,
            )
        }
    }

    internal suspend fun disconnectUntilClosed(
        callId: String,
        entry: TelecomCall,
        controls: CallControlScope,
        cause: Int,
        keepRetryingWhileOwned: Boolean,
    ) {
        val policy = if (keepRetryingWhileOwned) {
            TelecomLifecyclePolicy.ownedDisconnect
        } else {
            TelecomLifecyclePolicy.abandonedDisconnect
        }
        var attempts = 0
        var retries = 0
        var lastThrowable: Throwable? = null
        var lastErrorCode: Int? = null
        // For the abandoned policy ownership is always true; for the owned policy the loop also
        // ends once the map stops holding this entry.
        while (
            TelecomLifecyclePolicy.shouldRetryDisconnect(
                limits = policy,
                cycles = retries,
                attempts = attempts,
                stillOwned = !keepRetryingWhileOwned || calls[callId] === entry,
            )
        ) {
            // retries counts every cycle, including ones where the mutex was busy, while attempts
            // counts only disconnects actually sent.
            retries += 1
            // tryLock instead of lock, so a running control action makes this cycle wait 250 ms
            // rather than block.
            if (!entry.controlMutex.tryLock()) {
                delay(TERMINAL_DISCONNECT_RETRY_MILLIS)
                continue
            }

            attempts += 1
            lastThrowable = null
            lastErrorCode = null
            val result: CallControlResult? = try {
                // Each attempt is bounded at 5 s; a timeout becomes a recorded exception and the
                // loop continues.
                withTimeout(CONTROL_OPERATION_TIMEOUT_MILLIS, disconnectAction(controls, cause))
            } catch (throwable: TimeoutCancellationException) {
                lastThrowable = IllegalStateException(
                    "Core-Telecom Disconnect timed out",
                    throwable,
                )
                null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (throwable: Throwable) {
                lastThrowable = throwable
                null
            } finally {
                entry.controlMutex.unlock()
            }

            // Any non-null result that is not an Error counts as success and returns without
            // reporting.
            when (result) {
                is CallControlResult.Error -> lastErrorCode = result.errorCode
                null -> Unit
                else -> return
            }
            // Report after the initial burst of attempts, then only periodically.
            if (
                attempts == INITIAL_TERMINAL_DISCONNECT_ATTEMPTS ||
                attempts > INITIAL_TERMINAL_DISCONNECT_ATTEMPTS &&
                attempts % TERMINAL_DISCONNECT_REPORT_INTERVAL == 0
            ) {
                // With 3 and 12, reports go out at attempts 3, 12, 24, 36 and so on; attempts 4 to
                // 11 stay quiet.
                reportDisconnectFailure(callId, entry, lastErrorCode, lastThrowable)
            }
            delay(TERMINAL_DISCONNECT_RETRY_MILLIS)
        }
        // An owned disconnect whose entry was replaced or released ends without a final report.
        if (keepRetryingWhileOwned && calls[callId] !== entry) return
        // The synthetic exhaustion exception is used only when no error code was seen, so a last
        // Error result is reported by its code.
        reportDisconnectFailure(
            callId = callId,
            entry = entry,
            errorCode = lastErrorCode,
            exception = lastThrowable ?: IllegalStateException(
                "Core-Telecom Disconnect exhausted its bounded retry budget",
            ).takeIf { lastErrorCode == null },
        )
        // After the owned budget runs out, the entry is marked Abandoned and released.
        if (keepRetryingWhileOwned && calls[callId] === entry) {
            entry.setupState.set(TelecomSetupState.Abandoned)
            releaseEntry(callId, entry)
        }
    }

    private fun reportDisconnectFailure(
        callId: String,
        entry: TelecomCall,
        errorCode: Int?,
        exception: Throwable?,
    ) {
        // An exception takes precedence over an error code; when both are null nothing is
        // reported.
        when {
            exception != null -> entry.events.onTelecomControlException(
                callId,
                TelecomControlOperation.Disconnect,
                exception,
            )
            errorCode != null -> entry.events.onTelecomControlFailure(
                callId,
                TelecomControlOperation.Disconnect,
                errorCode,
            )
        }
    }

    /**
     * Per-call state shared by the control, watchdog, abandonment and disconnect coroutines.
     */
    internal class TelecomCall(val events: CallTelecomEventSink) {
        val controls = CompletableDeferred<CallControlScope>()
        val setupState = AtomicReference(TelecomSetupState.Pending)
        val terminalCause = AtomicInteger(NO_TERMINAL_CAUSE)
        /**
         * Held by disconnect attempts and, through withControlsAction, guards control actions so
         * they do not overlap.
         */
        val controlMutex = Mutex()

        @Volatile
        var availableEndpoints: List<CallEndpointCompat> = emptyList()

        /**
         * Job fields are volatile because they are written and read from different coroutines on
         * the default dispatcher.
         */
        @Volatile
        var addJob: Job? = null

        @Volatile
        var setupWatchdogJob: Job? = null

        @Volatile
        var terminalAbandonmentJob: Job? = null
    }

    internal enum class TelecomSetupState { Pending, Ready, Abandoned }
}
