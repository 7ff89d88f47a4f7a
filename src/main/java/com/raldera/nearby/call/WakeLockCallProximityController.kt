/*
 * Turns the screen off by proximity during a call by holding a proximity wake lock with a
 * 30-minute lease while CallProximityPolicy asks for it. update chooses hold or release under the
 * object's monitor. While holding, a coroutine re-acquires the lease every 25 minutes through
 * renewLease, which shares that monitor and does nothing once the hold is dropped. Lock failures
 * go to reportFailure instead of propagating.
 */
package com.raldera.nearby.call

import android.content.Context
import android.os.PowerManager
import com.raldera.nearby.backend.DiagnosticCategory
import com.raldera.nearby.backend.DiagnosticSeverity
import com.raldera.nearby.backend.DiagnosticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WakeLockCallProximityController private constructor(
    private val screenLock: ProximityScreenLock?,
    private val reportFailure: (Throwable) -> Unit,
    private val automaticRenewal: Boolean,
) : CallProximityController {
    /**
     * screenLock is null when the lock level is unsupported or setup throws, which makes update a
     * no-op. Failures are recorded as a warning that carries only the exception's class name.
     */
    constructor(context: Context, diagnostics: DiagnosticsManager) : this(
        createScreenLock(context),
        { error ->
            diagnostics.record(
                DiagnosticCategory.System,
                "call_proximity_failed",
                "Call proximity screen control failed",
                DiagnosticSeverity.Warning,
                details = mapOf("error" to error.javaClass.simpleName),
            )
        },
        automaticRenewal = true,
    )

    private val renewalScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var renewalJob: Job? = null
    private var holdRequested = false

    /**
     * Reports nothing and starts no renewal coroutine, so leases are extended only through
     * renewLeaseForTest.
     */
    internal constructor(screenLock: ProximityScreenLock) : this(screenLock, {}, false)

    @Synchronized
    override fun update(session: CallSession?) {
        val lock = screenLock ?: return
        // Stored before touching the lock, so a renewal that runs after a release finds false and
        // does not re-acquire.
        holdRequested = CallProximityPolicy.shouldHold(session)
        runCatching {
            if (holdRequested) {
                startRenewalIfNeeded()
                // A lock that is already held is left alone here, because extending its lease is
                // the renewal loop's job.
                if (!lock.isHeld) lock.acquire(PROXIMITY_LEASE_MILLIS)
            } else {
                stopRenewal()
                if (lock.isHeld) lock.release()
            }
        }.onFailure(reportFailure)
    }

    @Synchronized
    internal fun renewLeaseForTest() {
        renewLease()
    }

    private fun startRenewalIfNeeded() {
        // Skipped when renewal is off or a job is still running, so repeated updates during one
        // call start only one loop.
        if (!automaticRenewal || renewalJob?.isActive == true) return
        renewalJob = renewalScope.launch {
            while (isActive) {
                delay(RENEWAL_INTERVAL_MILLIS)
                renewLease()
            }
        }
    }

    @Synchronized
    private fun renewLease() {
        val lock = screenLock ?: return
        if (!holdRequested) return
        runCatching { lock.acquire(PROXIMITY_LEASE_MILLIS) }
            .onFailure(reportFailure)
    }

    private fun stopRenewal() {
        renewalJob?.cancel()
        renewalJob = null
    }

    private companion object {
        /** Wake lock lease of 30 minutes, renewed every 25 minutes while the hold is requested. */
        private const val PROXIMITY_LEASE_MILLIS: Long = 1_800_000L
        private const val RENEWAL_INTERVAL_MILLIS: Long = 1_500_000L

        @Suppress("DEPRECATION")
        fun createScreenLock(context: Context): ProximityScreenLock? = runCatching {
            val powerManager = context.getSystemService(PowerManager::class.java) ?: return@runCatching null
            if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return@runCatching null
            }
            val wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "Offgrid:call-proximity",
            ).apply { setReferenceCounted(false) }
            object : ProximityScreenLock {
                override val isHeld: Boolean get() = wakeLock.isHeld
                override fun acquire(timeoutMillis: Long) {
                    wakeLock.acquire(timeoutMillis)
                }
                override fun release() { wakeLock.release() }
            }
        }.getOrNull()
    }
}
