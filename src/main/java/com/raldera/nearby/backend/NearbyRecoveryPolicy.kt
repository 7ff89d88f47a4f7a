/*
 * Decides whether a last-seen hint is recent enough to use and how to handle a nearby endpoint
 * after a status code; both functions depend only on their arguments.
 */
package com.raldera.nearby.backend

internal object NearbyRecoveryPolicy {
    private const val HintFreshnessMillis = 60_000L

    /**
     * Fresh means set (positive), not in the future, and at most 60 s old: seenAt 1000 is fresh at
     * now 61000 but stale at now 61001.
     */
    fun isHintFresh(seenAt: Long, now: Long): Boolean =
        seenAt > 0L &&
            seenAt <= now &&
            now - seenAt <= HintFreshnessMillis

    /**
     * A null or unlisted code falls to the else branch and retires the endpoint; only 8_003 can
     * yield Ignore.
     */
    fun action(statusCode: Int?, endpointTrackedByApp: Boolean): RecoveryAction = when (statusCode) {
        8_012,
        8_011,
        8_013,
        -> RecoveryAction.RetireEndpoint

        13,
        8_007,
        8_009,
        -> RecoveryAction.RetireAndRefresh

        // Ignored only while the app itself still tracks the endpoint.
        8_003,
        -> if (endpointTrackedByApp) RecoveryAction.Ignore else RecoveryAction.RetireAndRefresh

        else -> RecoveryAction.RetireEndpoint
    }
}
