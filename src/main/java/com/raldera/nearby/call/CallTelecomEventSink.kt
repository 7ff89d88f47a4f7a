/*
 * Receives the telecom events for calls, each keyed by call id: setup result, disconnect, answer,
 * active and inactive changes, audio route, mute and control errors. Four of the callbacks
 * suspend; the others do not.
 */
package com.raldera.nearby.call

import android.telecom.DisconnectCause

internal interface CallTelecomEventSink {
    fun onTelecomReady(callId: String)
    fun onTelecomSetupFailure(callId: String, error: Throwable)
    suspend fun onSystemDisconnect(callId: String, cause: DisconnectCause)
    suspend fun onSystemAnswer(callId: String)
    suspend fun onSystemSetActive(callId: String)
    suspend fun onSystemSetInactive(callId: String)
    fun onSystemAudioRouteChanged(callId: String, route: CallAudioRoute)
    fun onTelecomMuteChanged(callId: String, muted: Boolean)
    /**
     * Gets the error code from a CallControlResult.Error that a control action returned, while
     * onTelecomControlException gets thrown errors and timeouts.
     */
    fun onTelecomControlFailure(
        callId: String,
        operation: TelecomControlOperation,
        errorCode: Int,
    )
    fun onTelecomControlException(
        callId: String,
        operation: TelecomControlOperation,
        error: Throwable,
    )
}
