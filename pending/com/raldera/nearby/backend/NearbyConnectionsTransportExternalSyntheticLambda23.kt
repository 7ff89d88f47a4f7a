/*
 * Defers a call into the transport's outbox send code: the constructor fixes the transport and
 * five arguments, and invoke forwards them unchanged.
 */
package com.raldera.nearby.backend

internal class NearbyConnectionsTransportExternalSyntheticLambda23(private val transport: NearbyConnectionsTransport, private val item: OutboxItem, private val text: String, private val otherText: String, private val entries: List<MessageEntity>, private val attempt: Int) : () -> Any? {
    override fun invoke(): Any? = transport.`sendOutboxItem$lambda$20`(item, text, otherText, entries, attempt)
}
