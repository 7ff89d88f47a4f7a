package com.raldera.nearby.backend

import kotlin.math.abs

/**
 * Shared receiver policy for a signed Find request.
 */
internal object FindRequestPolicy {
    /** Longest accepted distance between signing time and receipt time. */
    const val MaxClockSkewMillis: Long = 120_000L

    /** Longest accepted signed lifetime. */
    const val MaxSignedLifetimeMillis: Long = 60_000L

    /**
     * Convert the signed request into a local receive-time deadline.
     *
     * Restrict the remote request to a two-minute skew window around receipt,
     * then compute a local deadline from the smaller of the signed lifetime and
     * [maximumLocalLifetimeMillis].
     *
     * @return null when the packet is malformed or outside the accepted skew window.
     */
    fun localExpiry(
        createdAt: Long,
        expiresAt: Long,
        receivedAt: Long,
        maximumLocalLifetimeMillis: Long,
    ): Long? {
        val signedLifetime = expiresAt - createdAt
        // Zero, negative or over-60-second lifetimes are rejected.
        if (signedLifetime !in 1..MaxSignedLifetimeMillis) return null
        // Skew is checked in both directions around receipt.
        if (abs(receivedAt - createdAt) > MaxClockSkewMillis) return null
        // Example: created 1000, expires 31000, received 5000, local cap 20000 gives 5000 + 20000
        // = 25000.
        return receivedAt + minOf(signedLifetime, maximumLocalLifetimeMillis)
    }
}
