/*
 * Carries the result of handling one received item: acceptance and duplicate flags, optional ids
 * and preview, and a notification defaulting to none.
 */
package com.raldera.nearby.backend

data class ReceiveOutcome(
    val accepted: Boolean,
    val duplicate: Boolean = false,
    val ackEnvelopeId: String? = null,
    val notification: IncomingNotification = IncomingNotification.None,
    val peerId: String? = null,
    val preview: String? = null,
    val urgent: Boolean = false,
    val acknowledgedEnvelopeId: String? = null,
    val storedPhoto: Boolean = false,
)
