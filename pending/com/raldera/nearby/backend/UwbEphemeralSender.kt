package com.raldera.nearby.backend

/**
 * Sends UWB envelopes through the transport. The result is whatever sendEphemeral returns.
 */
private class UwbEphemeralSender(
    private val receiver: NearbyConnectionsTransport
) : (String, EncodedEnvelope) -> Boolean {
    override fun invoke(deviceId: String, envelope: EncodedEnvelope): Boolean =
        receiver.sendEphemeral(deviceId, envelope)
}
