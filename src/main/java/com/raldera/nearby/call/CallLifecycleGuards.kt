/*
 * Pure checks that a CallSession still matches a given callId and is in a phase that allows an
 * action, so callers can ignore late callbacks from an earlier or ended call.
 */
package com.raldera.nearby.call

internal object CallLifecycleGuards {
    /**
     * Only Connecting qualifies, so a start request for an Active call is refused.
     */
    fun canStartMedia(session: CallSession?, callId: String): Boolean =
        session != null && session.callId == callId && session.phase == CallPhase.Connecting

    fun isLiveMediaSession(session: CallSession?, callId: String): Boolean =
        session != null && session.callId == callId && session.phase in setOf(
            CallPhase.Connecting,
            CallPhase.Active,
            CallPhase.Held,
        )

    /**
     * A null owner never matches, because callId is non-null.
     */
    fun resourceBelongsTo(ownerCallId: String?, callId: String): Boolean = ownerCallId == callId

    /**
     * Range-test calls that deliberately bypass Telecom must not be ended
     * by the Telecom setup failure callback.
     */
    fun shouldEndAfterTelecomSetupFailure(
        session: CallSession?,
        callId: String,
        deliberatelyBypassed: Boolean,
    ): Boolean =
        session != null &&
            session.callId == callId &&
            session.phase != CallPhase.Ended &&
            !(session.rangeTestAudio && deliberatelyBypassed)
}
