package com.raldera.nearby.backend

/**
 * One endpoint can only have one current lifecycle epoch.  Callbacks that carry
 * an older epoch can be rejected with [isCurrent] or [runIfCurrent].
 */
class EndpointLifecycleEpochs {
    private var nextEpoch = 0L
    private val active = mutableMapOf<String, Long>()

    @Synchronized
    fun begin(endpointId: String, initialize: () -> Unit): Long {
        return beginLocked(endpointId, initialize)
    }

    /**
     * Retire the current epoch before allocating and initializing its replacement.
     */
    @Synchronized
    fun replace(
        endpointId: String,
        retireCurrent: (Long) -> Unit,
        initialize: () -> Unit,
    ): Long {
        // With no active epoch, nothing is retired and this behaves like begin.
        active[endpointId]?.let { current ->
            retireCurrent(current)
            // The retirement hook must have removed or replaced the current epoch.
            check(active[endpointId] != current) {
                "Endpoint retirement did not invalidate epoch $current"
            }
        }
        return beginLocked(endpointId, initialize)
    }

    private fun beginLocked(
        endpointId: String,
        initialize: () -> Unit,
    ): Long {
        // Epochs start at 1 and wrap from Long.MAX_VALUE back to 1, so an issued epoch is never
        // zero or negative and the counter never overflows.
        val epoch = if (nextEpoch == Long.MAX_VALUE) 1L else nextEpoch + 1
        nextEpoch = epoch
        // The epoch is registered before initialize runs, so isCurrent for this epoch already
        // holds inside initialize.
        active[endpointId] = epoch
        initialize()
        return epoch
    }

    @Synchronized
    fun current(endpointId: String): Long? = active[endpointId]

    @Synchronized
    fun isCurrent(endpointId: String, epoch: Long): Boolean = active[endpointId] == epoch

    fun runIfCurrent(endpointId: String, epoch: Long, action: () -> Unit): Boolean {
        synchronized(this) {
            if (active[endpointId] != epoch) return false
            action()
        }
        return true
    }

    /**
     * Invalidate and clean an epoch atomically.  The cleanup runs while the
     * lifecycle lock is held.
     */
    @Synchronized
    fun invalidate(
        endpointId: String,
        expectedEpoch: Long? = null,
        cleanup: () -> Unit,
    ): Boolean {
        return invalidateWithEpoch(endpointId, expectedEpoch) { cleanup() }
    }

    fun invalidateWithEpoch(
        endpointId: String,
        expectedEpoch: Long? = null,
        cleanup: (Long?) -> Unit,
    ): Boolean {
        synchronized(this) {
            // A null expectedEpoch removes unconditionally; cleanup then receives null when
            // nothing was active, and the call still returns true.
            if (expectedEpoch != null && active[endpointId] != expectedEpoch) return false
            val removed = active.remove(endpointId)
            cleanup(removed)
        }
        return true
    }

    /**
     * Runs [action] only when [endpointId] has no active epoch.  Like
     * [runIfCurrent], the check and the action stay inside the lifecycle
     * critical section.
     */
    fun runIfInactive(endpointId: String, action: () -> Unit): Boolean {
        synchronized(this) {
            if (endpointId in active) return false
            action()
        }
        return true
    }

    @Synchronized
    fun clear() {
        // nextEpoch is kept, so epochs issued after clearing still differ from older ones.
        active.clear()
    }
}
