/*
 * Holds a disconnect retry budget whose init rejects non-positive counts and more attempts than
 * cycles.
 */
package com.raldera.nearby.call

data class TelecomDisconnectRetryLimits(
    val maxCycles: Int,
    val maxAttempts: Int,
) {
    init {
        require(maxCycles > 0)
        require(maxAttempts > 0)
        require(maxAttempts <= maxCycles)
    }
}
