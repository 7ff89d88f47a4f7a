/*
 * Throttles resending of each message to the same endpoint. sent records which endpoint and when,
 * and canSend refuses that endpoint until the retry delay passes. acknowledged, endpointClosed and
 * retainPending drop records, and every method locks the instance.
 */
package com.raldera.nearby.backend

class OutboxRetryGate(
    private val elapsedRealtime: () -> Long,
) {
    private val attempts = mutableMapOf<String, Attempt>()

    @Synchronized
    fun canSend(messageId: String, endpointId: String, retryAfterMillis: Long): Boolean {
        val attempt = attempts[messageId] ?: return true
        // A different endpoint is not throttled, so a message can go to another peer at once.
        if (attempt.endpointId != endpointId) return true
        // Example: sent at 1000 with a 500 delay is refused at 1400 and allowed from 1500; a
        // negative delay counts as zero.
        return elapsedRealtime() - attempt.sentAtElapsed >= retryAfterMillis.coerceAtLeast(0)
    }

    @Synchronized
    fun sent(messageId: String, endpointId: String) {
        attempts[messageId] = Attempt(endpointId, elapsedRealtime())
    }

    @Synchronized
    fun acknowledged(messageId: String) {
        attempts.remove(messageId)
    }

    @Synchronized
    fun endpointClosed(endpointId: String) {
        attempts.entries.removeAll { it.value.endpointId == endpointId }
    }

    @Synchronized
    fun retainPending(messageIds: Set<String>) {
        attempts.keys.retainAll(messageIds)
    }

    private data class Attempt(val endpointId: String, val sentAtElapsed: Long)
}
