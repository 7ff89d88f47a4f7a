/*
 * Immutable record of one peer's link state, timestamps, traffic counters and ping latency, with
 * two properties derived from its phase and bandwidth. Every timestamp and counter defaults to
 * zero and nullable fields default to null, so a record can be built from just a peer id.
 */
package com.raldera.nearby.backend

data class DiagnosticPeerRuntime(
    val peerId: String,
    val displayName: String? = null,
    val endpointId: String? = null,
    val phase: DiagnosticLinkPhase = DiagnosticLinkPhase.Discovered,
    val incomingConnection: Boolean? = null,
    val discoveredAtElapsed: Long = 0L,
    val connectedAtElapsed: Long = 0L,
    val authenticatedAtElapsed: Long = 0L,
    val lastActivityElapsed: Long = 0L,
    val lastPacketSentAt: Long = 0L,
    val lastPacketReceivedAt: Long = 0L,
    val lastPacketType: String? = null,
    val bandwidth: DiagnosticBandwidth = DiagnosticBandwidth.Unknown,
    val bytesSent: Long = 0L,
    val bytesReceived: Long = 0L,
    val payloadsSent: Int = 0,
    val payloadsReceived: Int = 0,
    val connectionAttempts: Int = 0,
    val successfulConnections: Int = 0,
    val failures: Int = 0,
    val reconnects: Int = 0,
    val lastDisconnectReason: String? = null,
    val pingLatencyMillis: Long? = null,
    val lastPingAt: Long = 0L
) {
    /**
     * True only in the Connected phase; every other phase, including the default Discovered,
     * reports false.
     */
    val isConnected: Boolean
        get() = phase == DiagnosticLinkPhase.Connected

    /**
     * The when has no else branch, so adding a new bandwidth value will not compile until it gets
     * a label here.
     */
    val inferredTransport: String
        get() = when (bandwidth) {
            DiagnosticBandwidth.High -> "Nearby-managed · high quality"
            DiagnosticBandwidth.Medium -> "Nearby-managed · medium quality"
            DiagnosticBandwidth.Low -> "Nearby-managed · low quality"
            DiagnosticBandwidth.Unknown -> "Nearby-managed · measuring quality"
        }
}
