package com.raldera.nearby.call

/** The screen goes dark near the ear only while a call is live and its audio is at the ear. */
internal object CallProximityPolicy {
    fun shouldHold(session: CallSession?): Boolean =
        session != null &&
            session.phase in setOf(CallPhase.Dialing, CallPhase.Connecting, CallPhase.Active, CallPhase.Held) &&
            !session.speaker &&
            session.audioRoute in setOf(CallAudioRoute.Unknown, CallAudioRoute.Earpiece)
}
