/*
 * Refreshes the inspected readiness status every two seconds from the backend's transport state,
 * until the calling coroutine is cancelled.
 */
package com.raldera.nearby

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raldera.nearby.backend.BackendSnapshot
import com.raldera.nearby.backend.ReadinessInspector
import com.raldera.nearby.backend.ReadinessStatus
import kotlinx.coroutines.delay

internal suspend fun pollReadiness(
    context: Context,
    backend: State<BackendSnapshot>,
    inspectedReadinessStatus: MutableState<ReadinessStatus>,
) {
    // The loop never exits on its own; cancellation surfaces at delay.
    while (true) {
        // backend.value is read again on each pass, so the latest transport state is used.
        inspectedReadinessStatus.value = ReadinessInspector.snapshot(
            context = context,
            transportState = backend.value.transportState,
        )
        delay(2_000)
    }
}
