package com.raldera.nearby.call

/** Prevents notifications from being posted after a call has terminated. */
internal class CallNotificationLifecycle {
    /**
     * Entries are never removed, so a terminated callId can never post again.
     */
    private val terminalCallIds = linkedSetOf<String>()

    @Synchronized
    fun postIfLive(callId: String, post: () -> Boolean): Boolean {
        if (callId in terminalCallIds) return false
        return post()
    }

    @Synchronized
    fun markTerminal(callId: String, cancel: () -> Unit) {
        // It is marked before cancelling under the same lock, so no post can land after the
        // cancel.
        terminalCallIds += callId
        cancel()
    }
}
