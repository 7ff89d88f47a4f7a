/*
 * Wraps a disconnect, with the given platform cause code, in a suspending block for the caller to
 * run.
 */
package com.raldera.nearby.call

import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CoroutineScope

internal fun disconnectAction(
    controls: CallControlScope,
    cause: Int
): suspend CoroutineScope.() -> CallControlResult = {
    controls.disconnect(DisconnectCause(cause))
}
