package com.raldera.nearby.backend

object RelayPermitTimePolicy {
    /**
     * How far a permit's issue time may lie ahead of the local clock and still
     * count as active.
     */
    const val MAX_FUTURE_SKEW_MILLIS = 5 * 60_000L

    /**
     * Issue time may run up to five minutes ahead; expiry is inclusive.
     */
    fun isActive(issuedAt: Long, expiresAt: Long, at: Long): Boolean =
        issuedAt <= at + MAX_FUTURE_SKEW_MILLIS && expiresAt >= at
}
