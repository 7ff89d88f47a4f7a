/*
 * Builds a control action for withControlsAction that moves call audio to the speaker, or off it
 * when disabled. It does so by asking for an endpoint change. When no suitable endpoint is
 * available the action returns null, so nothing is requested and nothing is reported.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

/**
 * Endpoints are read each time the lambda runs, not when it is built.
 */
internal fun setSpeakerAction(enabled: Boolean): suspend CallControlScope.(CallTelecomController.TelecomCall) -> CallControlResult? =
        { call ->
            val endpoints = call.availableEndpoints
            val target = if (enabled) {
                // Example: with earpiece, speaker and Bluetooth available, true picks the speaker
                // and false picks Bluetooth.
                endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_SPEAKER }
            } else {
                // Prefer a wired headset, then Bluetooth, then the earpiece.
                endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }
                    ?: endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
                    ?: endpoints.firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }
            }
            target?.let { requestEndpointChange(it) }
        }
