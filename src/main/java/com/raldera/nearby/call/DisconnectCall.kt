/*
 * Waits until the call's controls exist, then hands the disconnect to disconnectUntilClosed with
 * keepRetryingWhileOwned set.
 */
package com.raldera.nearby.call

import com.raldera.nearby.call.CallTelecomController.TelecomCall
import java.util.concurrent.CancellationException

internal suspend fun CallTelecomController.disconnectCall(
    callId: String,
    call: TelecomCall,
    cause: Int
) {
    val scope = try {
        call.controls.await()
    } catch (e: CancellationException) {
        // The controls were cancelled without a scope, so there is nothing to disconnect.
        return
    }
    disconnectUntilClosed(callId, call, scope, cause, keepRetryingWhileOwned = true)
}
