package com.raldera.nearby.backend

import java.io.IOException

object RelayMailboxFailurePolicy {
    const val PERMANENT_ATTEMPT_LIMIT = 3
    const val TRANSIENT_ATTEMPT_LIMIT = 12
    const val TRANSIENT_HARD_ATTEMPT_LIMIT = 300
    const val TRANSIENT_RETRY_WINDOW_MILLIS = 10L * 60L * 1_000L

    fun classify(error: Throwable): RelayMailboxFailureDisposition {
        if (error is RelayMailboxTransientException || error is IOException) {
            return RelayMailboxFailureDisposition.Transient
        }
        val http = error as? RelayHttpException ?: return RelayMailboxFailureDisposition.Permanent

        // Unauthorized, timeout, too-early, rate-limit and 5xx responses are treated as transient.
        return if (http.statusCode in setOf(401, 408, 425, 429) || http.statusCode >= 500) {
            RelayMailboxFailureDisposition.Transient
        } else {
            RelayMailboxFailureDisposition.Permanent
        }
    }

    /**
     * Permanent failures are quarantined after a few attempts; transient ones after the hard
     * attempt cap, or after the soft cap once the retry window since the first failure has passed.
     */
    fun shouldQuarantine(
        disposition: RelayMailboxFailureDisposition,
        attempts: Int,
        firstFailureAt: Long,
        now: Long
    ): Boolean = when (disposition) {
        RelayMailboxFailureDisposition.Permanent -> attempts >= PERMANENT_ATTEMPT_LIMIT
        RelayMailboxFailureDisposition.Transient ->
            attempts >= TRANSIENT_HARD_ATTEMPT_LIMIT ||
                attempts >= TRANSIENT_ATTEMPT_LIMIT &&
                now - firstFailureAt >= TRANSIENT_RETRY_WINDOW_MILLIS
    }
}
