package com.raldera.nearby.call

/**
 * Proximity screen-off lock used during calls.
 */
internal interface ProximityScreenLock {
    val isHeld: Boolean
    /**
     * Takes the lock with a timeout in milliseconds; pair with release.
     */
    fun acquire(timeoutMillis: Long)
    fun release()
}
