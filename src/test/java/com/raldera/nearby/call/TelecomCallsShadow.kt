/*
 * Stands in for TelecomManager.addCall on API 34 and above. When [available] is off, the call is
 * refused with an error. Otherwise the stub returns a call control whose every request is answered
 * with success. On the caller's executor it announces earpiece and speaker endpoints, selects the
 * earpiece, and only then delivers the CallControl, so endpoint state is in place when the caller
 * gets its control. Endpoint changes requested later are echoed back as endpoint events.
 * [available] lives in the companion object, so it is shared by every shadow instance.
 */
package com.raldera.nearby.call

import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelecomManager

/**
 * Test host for Core-Telecom: Robolectric has no telecom service, so TelecomManager.addCall is
 * answered here with a call control that grants every request, as the platform would for a
 * self-managed call with no other calls around. With [available] off the host has no telecom
 * service and refuses every call, as a device without one does.
 */
@Implements(TelecomManager::class)
class TelecomCallsShadow : ShadowTelecomManager() {
    /**
     * The CallAttributes form of addCall exists only from API 34, so the shadow applies only from
     * that level.
     */
    @Implementation(minSdk = 34)
    protected fun addCall(
        attributes: CallAttributes,
        executor: Executor,
        receiver: OutcomeReceiver<CallControl, CallException>,
        handshakes: CallControlCallback,
        events: CallEventCallback,
    ) {
        if (!available) {
            // The refusal goes through the executor, as real callbacks do, and uses
            // CODE_ERROR_UNKNOWN.
            executor.execute { receiver.onError(CallException("No telecom service", CallException.CODE_ERROR_UNKNOWN)) }
            return
        }
        // Every request that carries a ResultReceiver is answered with success. sendEvent has no
        // receiver and does nothing.
        val control = object : ICallControl.Stub() {
            override fun setActive(callId: String?, result: ResultReceiver) = granted(result)
            override fun answer(videoState: Int, callId: String?, result: ResultReceiver) = granted(result)
            override fun setInactive(callId: String?, result: ResultReceiver) = granted(result)
            override fun disconnect(callId: String?, cause: DisconnectCause?, result: ResultReceiver) = granted(result)
            override fun startCallStreaming(callId: String?, result: ResultReceiver) = granted(result)
            override fun requestCallEndpointChange(endpoint: CallEndpoint?, result: ResultReceiver) {
                // The success reply comes first. The endpoint-change event then follows on the
                // executor, which is how the caller learns the new audio route. A null endpoint
                // gets only the reply.
                granted(result)
                endpoint?.let { executor.execute { events.onCallEndpointChanged(it) } }
            }
            override fun setMuteState(muted: Boolean, result: ResultReceiver) = granted(result)
            override fun sendEvent(callId: String?, event: String?, extras: android.os.Bundle?) = Unit
            override fun requestVideoState(videoState: Int, callId: String?, result: ResultReceiver) = granted(result)
        }
        // These three steps run in one executor task in this order, so the endpoint events come
        // before the control result.
        executor.execute {
            events.onAvailableCallEndpointsChanged(listOf(earpiece, speaker))
            events.onCallEndpointChanged(earpiece)
            receiver.onResult(CallControl(UUID.randomUUID().toString(), control))
        }
    }

    /**
     * Both endpoints are created once per shadow instance with random ids, and the same objects
     * are reported in every call.
     */
    private val earpiece = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
    private val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))

    /**
     * Sends the success code with a null bundle.
     */
    private fun granted(result: ResultReceiver) = result.send(TelecomManager.TELECOM_TRANSACTION_SUCCESS, null)

    companion object {
        // Marked volatile because tests switch it on their own thread while addCall reads it on
        // another.
        @Volatile
        var available = true
    }
}
