/*
 * Runs an action while holding the given object's monitor lock, or runs it unlocked when the
 * monitor is null.
 */
package com.raldera.nearby.backend

object DispatchMonitorGate {
    fun <T> run(monitor: Any?, action: () -> T): T = if (monitor == null) {
        action()
    } else {
        synchronized(monitor) { action() }
    }
}
