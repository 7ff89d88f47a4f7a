package com.raldera.nearby.call

/** Separate notification identities for the incoming and ongoing call states. */
internal object CallNotificationIdentity {
    fun incomingId(callId: String): Int = id("incoming:$callId")

    fun ongoingId(callId: String): Int = id("ongoing:$callId")

    fun legacyId(callId: String): Int = id(callId)

    fun allIds(callId: String): List<Int> =
        listOf(incomingId(callId), ongoingId(callId), legacyId(callId)).distinct()

    /**
     * The mask clears the sign bit so IDs are non-negative. Different keys can still share a
     * hashCode.
     */
    private fun id(key: String): Int = "call:$key".hashCode() and Int.MAX_VALUE
}
