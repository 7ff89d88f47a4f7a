package com.raldera.nearby.call

/** What a verified signal did to the call: the action to take, the session after it, the signal. */
data class CallReduction(
    val action: CallReductionAction,
    val session: CallSession?,
    val signal: CallSignal?,
)
