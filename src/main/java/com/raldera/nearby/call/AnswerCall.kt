package com.raldera.nearby.call

import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import com.raldera.nearby.call.CallTelecomController.TelecomCall

/** Accepts an incoming call as an audio call. */
internal val answerCall: suspend (CallControlScope, TelecomCall) -> CallControlResult =
    { controls, _ -> controls.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL) }
