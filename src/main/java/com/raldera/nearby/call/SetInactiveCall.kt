/*
 * Requests setInactive on the call's control scope and returns the platform's result.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import com.raldera.nearby.call.CallTelecomController.TelecomCall

internal val setInactiveCall: suspend (CallControlScope, TelecomCall) -> CallControlResult =
    { controls, _ -> controls.setInactive() }
