/*
 * Holds one call signalling message from a sender to a recipient. The init block rejects, by
 * throwing, any instance whose ids, times, sizes or kind-specific fields break the rules checked
 * below.
 */
package com.raldera.nearby.call

import java.util.UUID

data class CallSignal(
    val signalId: String,
    val callId: String,
    val kind: CallSignalKind,
    val senderId: String,
    val recipientId: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val ephemeralPublicKey: String? = null,
    val offeredCodecs: List<String> = emptyList(),
    val selectedCodec: String? = null,
    val reason: String? = null,
    val mediaPayload: String? = null,
) {
    init {
        // Parsed only to validate: UUID.fromString throws IllegalArgumentException on a malformed
        // id, and the parsed value is discarded.
        UUID.fromString(signalId)
        UUID.fromString(callId)
        require(senderId.isNotBlank() && recipientId.isNotBlank())
        // The signal must expire strictly after it is issued, so issuedAt 1000 with expiresAt 1000
        // fails.
        require(issuedAt > 0L && expiresAt > issuedAt)
        require(expiresAt - issuedAt <= CALL_SIGNAL_LIFETIME_MILLIS)
        require(offeredCodecs.size <= 8)
        // Each codec name must be 1 to 40 characters long. An empty list passes this check.
        require(offeredCodecs.all { it.length in 1..<41 })
        require(selectedCodec == null || selectedCodec.length in 1..<41)
        require(reason == null || reason.length <= 120)
        // Allows 1 to 22_000 characters.
        require(mediaPayload == null || mediaPayload.length in 1..MAX_MEDIA_PAYLOAD_CHARS)
        // Invite needs a key and at least one codec. Accept needs a key and a chosen codec. The
        // three WebRTC kinds need a payload, and the rest need nothing extra.
        when (kind) {
            CallSignalKind.Invite -> {
                require(!ephemeralPublicKey.isNullOrBlank())
                require(offeredCodecs.isNotEmpty())
            }

            CallSignalKind.Accept -> {
                require(!ephemeralPublicKey.isNullOrBlank())
                require(!selectedCodec.isNullOrBlank())
            }

            CallSignalKind.WebRtcOffer,
            CallSignalKind.WebRtcAnswer,
            CallSignalKind.IceCandidate,
                -> require(!mediaPayload.isNullOrBlank())

            CallSignalKind.Decline,
            CallSignalKind.Busy,
            CallSignalKind.Hangup,
            CallSignalKind.Missed,
            CallSignalKind.MediaRefresh,
                -> Unit
        }
    }
}
