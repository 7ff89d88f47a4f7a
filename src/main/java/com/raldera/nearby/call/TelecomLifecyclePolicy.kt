package com.raldera.nearby.call

object TelecomLifecyclePolicy {
    const val SetupTimeoutMillis: Long = 10_000L

    /** Retry budget for disconnecting a connection that is still owned. */
    val ownedDisconnect: TelecomDisconnectRetryLimits = TelecomDisconnectRetryLimits(
        maxCycles = 24,
        maxAttempts = 6,
    )

    /** Narrower retry budget for a disconnected placeholder that was abandoned. */
    val abandonedDisconnect: TelecomDisconnectRetryLimits = TelecomDisconnectRetryLimits(
        maxCycles = 12,
        maxAttempts = 3,
    )

    /**
     * True only while the connection is still owned and both counts are below their limits;
     * ownedDisconnect stops at 24 cycles or 6 attempts.
     */
    fun shouldRetryDisconnect(
        limits: TelecomDisconnectRetryLimits,
        cycles: Int,
        attempts: Int,
        stillOwned: Boolean,
    ): Boolean = stillOwned &&
        cycles < limits.maxCycles &&
        attempts < limits.maxAttempts
}
