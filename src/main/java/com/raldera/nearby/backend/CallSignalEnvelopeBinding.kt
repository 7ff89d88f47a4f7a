package com.raldera.nearby.backend

import com.raldera.nearby.call.CallSignal

/**
 * Checks that a call signal's identity fields match its [WireEnvelope] and the local device.
 */
object CallSignalEnvelopeBinding {
    /**
     * A null authenticatedPeerId skips the sender check. Every other pairing must match, so a
     * signal addressed to another device fails.
     */
    fun matches(
        signal: CallSignal,
        envelope: WireEnvelope,
        localDeviceId: String,
        authenticatedPeerId: String? = null,
    ): Boolean = signal.signalId == envelope.id &&
        signal.senderId == envelope.senderId &&
        (authenticatedPeerId == null || signal.senderId == authenticatedPeerId) &&
        signal.recipientId == envelope.recipientId &&
        signal.recipientId == localDeviceId
}
