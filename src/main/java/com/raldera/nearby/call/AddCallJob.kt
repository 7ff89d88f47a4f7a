/*
 * Builds audio-call attributes from the session and registers them through callsManager.addCall,
 * whose block runs for as long as the call lives. Inside it, three collectors start, and the entry
 * moves from Pending to Ready. The entry's controls deferred is then completed with the call's
 * scope, so other code, such as disconnectCall, can await it. After addCall returns or throws, the
 * function reports any failure and cancels the entry's leftover deferred and jobs.
 */
package com.raldera.nearby.call

import android.net.Uri
import androidx.core.telecom.CallAttributesCompat
import com.raldera.nearby.call.CallTelecomController.TelecomCall
import com.raldera.nearby.call.CallTelecomController.TelecomSetupState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Registers the call with the platform, reports setup failures to [sink],
 * then releases the entry's pending jobs and drops it from [CallTelecomController.calls].
 */
internal suspend fun CallTelecomController.addCallJob(
    session: CallSession,
    entry: TelecomCall,
    sink: CallTelecomEventSink
) {
    // The address keeps at most the first 24 characters of peerId, so a 30-character id is cut to
    // 24.
    val attributes = CallAttributesCompat(
        displayName = session.peerName,
        address = Uri.parse("sip:${session.peerId.take(24)}@offgrid"),
        direction = if (session.direction == CallDirection.Incoming) {
            CallAttributesCompat.DIRECTION_INCOMING
        } else {
            CallAttributesCompat.DIRECTION_OUTGOING
        },
        callType = CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
        callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE
    )
    // runCatching also catches cancellation, so the cleanup below runs whether addCall returns or
    // throws.
    val setupFailure = runCatching {
        callsManager.addCall(
            callAttributes = attributes,
            onAnswer = onAnswerRequest(sink, session),
            onDisconnect = onDisconnectRequest(sink, session),
            onSetActive = onSetActiveRequest(sink, session),
            onSetInactive = onSetInactiveRequest(sink, session),
            block = {
                // Core-Telecom hands each endpoint change to one collector only, so one collector
                // reports them all to the session.
                launch(start = CoroutineStart.UNDISPATCHED) { collectAudioRoute(sink, session) }
                launch(start = CoroutineStart.UNDISPATCHED) {
                    isMuted.collect { sink.onTelecomMuteChanged(session.callId, it) }
                }
                // Keeps the endpoint list current for setSpeaker.
                launch(start = CoroutineStart.UNDISPATCHED) { collectAvailableEndpoints(entry) }
                // Publish the controls only once; a call abandoned during setup is closed instead.
                if (entry.setupState.compareAndSet(TelecomSetupState.Pending, TelecomSetupState.Ready)) {
                    // Setup has left Pending, so the setup watchdog job is no longer needed.
                    entry.setupWatchdogJob?.cancel()
                    // Ready is reported only if this completion won, the map still holds this
                    // exact entry, and nothing moved the state off Ready in between. Otherwise the
                    // call is treated as abandoned.
                    if (entry.controls.complete(this) &&
                        calls[session.callId] === entry &&
                        entry.setupState.get() == TelecomSetupState.Ready
                    ) {
                        sink.onTelecomReady(session.callId)
                    } else {
                        entry.setupState.set(TelecomSetupState.Abandoned)
                        closeAbandonedCall(session.callId, entry, this)
                    }
                } else {
                    // The compare-and-set failed, so the state was no longer Pending, and the live
                    // call is closed through this scope.
                    closeAbandonedCall(session.callId, entry, this)
                }
            }
        )
    }.exceptionOrNull()
    // A cancellation of a call already marked Abandoned is expected and not reported; every other
    // failure is.
    if (setupFailure != null &&
        (setupFailure !is CancellationException ||
            entry.setupState.get() != TelecomSetupState.Abandoned)
    ) {
        sink.onTelecomSetupFailure(session.callId, setupFailure)
    }
    // If setup never completed the deferred, cancelling it makes a pending await in disconnectCall
    // throw, so it returns instead of suspending forever.
    if (!entry.controls.isCompleted) entry.controls.cancel()
    entry.setupWatchdogJob?.cancel()
    entry.terminalAbandonmentJob?.cancel()
    // The two-argument remove drops the mapping only while it still points to this entry, so a
    // newer entry with the same callId is kept.
    calls.remove(session.callId, entry)
}
