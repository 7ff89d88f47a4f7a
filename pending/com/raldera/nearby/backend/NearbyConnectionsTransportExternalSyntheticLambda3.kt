/*
 * Captures a transport and ten values for sending a photo payload, and passes them all in one call
 * when invoked, so the work runs later with the values fixed at creation.
 */
package com.raldera.nearby.backend

import com.google.android.gms.nearby.connection.Payload
import com.raldera.nearby.backend.NearbyConnectionsTransport.AuthenticatedSession
import com.raldera.nearby.backend.NearbyConnectionsTransport.OutgoingPhotoTransfer
import com.raldera.nearby.backend.NearbyConnectionsTransport.PayloadKey

internal class NearbyConnectionsTransportExternalSyntheticLambda3(private val transport: NearbyConnectionsTransport, private val text: String, private val envelope: EncodedEnvelope, private val item: OutboxItem, private val session: AuthenticatedSession, private val payload: Payload, private val transfer: OutgoingPhotoTransfer, private val payloadKey: PayloadKey, private val otherText: String, private val entries: List<MessageEntity>, private val index: Int) : () -> Any? {
    /**
     * The argument order must match the transport method's parameters exactly, because two are
     * Strings and a swap would still compile.
     */
    override fun invoke(): Any? = transport.`sendPhotoPayload$lambda$15`(text, envelope, item, session, payload, transfer, payloadKey, otherText, entries, index)
}
