package com.raldera.nearby.call

import androidx.core.telecom.CallEndpointCompat

/** The audio endpoint Core-Telecom reports for a call. */
enum class CallAudioRoute { Unknown, Earpiece, Speaker, WiredHeadset, Bluetooth, Streaming }

internal fun endpointTypeToAudioRoute(type: Int): CallAudioRoute = when (type) {
    CallEndpointCompat.TYPE_EARPIECE -> CallAudioRoute.Earpiece
    CallEndpointCompat.TYPE_SPEAKER -> CallAudioRoute.Speaker
    CallEndpointCompat.TYPE_WIRED_HEADSET -> CallAudioRoute.WiredHeadset
    CallEndpointCompat.TYPE_BLUETOOTH -> CallAudioRoute.Bluetooth
    CallEndpointCompat.TYPE_STREAMING -> CallAudioRoute.Streaming
    else -> CallAudioRoute.Unknown
}
