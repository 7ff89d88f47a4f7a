package com.raldera.nearby.backend

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private suspend fun NearbyConnectionsTransport.refreshSurfaceAfter(
    delayMs: Long,
    reason: String,
    jobRef: Ref.ObjectRef<Job?>
) {
    try {
        if (delayMs > 0L) delay(delayMs)
        // A stopped transport skips the refresh, but the finally block still clears the job.
        if (!started) return
        val hard = synchronized(recoveryLock) {
            lastSurfaceRefreshAt = SystemClock.elapsedRealtime()
            // The hard flag is read and cleared under the lock, so a concurrent request is either
            // taken now or left for escalation.
            hardRefreshRequested.also { hardRefreshRequested = false }
        }
        performSurfaceRefresh(reason, hard)
    } finally {
        val escalate = synchronized(recoveryLock) {
            // Only this job's own slot is cleared. A newer scheduled job stays registered.
            if (surfaceRefreshJob == jobRef.element) {
                surfaceRefreshJob = null
            }
            // A hard request that arrives during this refresh, or during cancellation, starts
            // another hard refresh.
            started && hardRefreshRequested
        }
        if (escalate) {
            scheduleSurfaceRefresh("hard topology recovery escalation", hard = true)
        }
    }
}
