/*
 * Each list holds the call's notification ids other than the one about to be shown, with
 * duplicates removed. onTerminal cancels all three ids.
 */
package com.raldera.nearby.call

/** Notification IDs to cancel on each call notification transition. */
internal object CallNotificationTransitionPolicy {
    fun beforeIncoming(callId: String): List<Int> =
        listOf(CallNotificationIdentity.ongoingId(callId), CallNotificationIdentity.legacyId(callId)).distinct()

    fun beforeOngoing(callId: String): List<Int> =
        listOf(CallNotificationIdentity.incomingId(callId), CallNotificationIdentity.legacyId(callId)).distinct()

    fun onTerminal(callId: String): List<Int> =
        CallNotificationIdentity.allIds(callId)
}
