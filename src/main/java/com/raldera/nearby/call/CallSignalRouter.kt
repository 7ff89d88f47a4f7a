package com.raldera.nearby.call

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/**
 * Multi-path signal fan-out.
 *
 * Keeps one [CallSignalPath] per [CallRoute] and sends call signals either on every attached
 * route at once or on a single chosen route. A failing path never fails the whole send: its
 * error is swallowed and it simply counts as "not sent".
 */
class CallSignalRouter {

    private val paths = ConcurrentHashMap<CallRoute, CallSignalPath>()

    fun attach(path: CallSignalPath?) {
        if (path == null) return
        // Attaching replaces any path already held for the same route.
        paths[path.route] = path
    }

    /** Removes the path for [route]; if [expected] is given, only when it is still the attached one. */
    fun detach(route: CallRoute, expected: CallSignalPath? = null) {
        // The two-argument remove only drops the entry while it still maps to expected, so a late
        // detach of a replaced path leaves the newer one attached.
        if (expected == null) paths.remove(route) else paths.remove(route, expected)
    }

    /**
     * Send [signal] on every current route in parallel; returns the routes whose path reported
     * the signal as written. This is not a delivery confirmation.
     */
    suspend fun sendEverywhere(signal: CallSignal): Set<CallRoute> = supervisorScope {
        paths.values.map { path ->
            async {
                val route = path.route
                // A thrown error and a false result both leave this route out of the returned set.
                if (runCatching { path.send(signal) }.getOrDefault(false)) route else null
            }
        }.mapNotNull { it.await() }.toSet()
    }

    /** Send on one route only; false if the route is not attached or the send failed. */
    suspend fun sendOn(route: CallRoute, signal: CallSignal): Boolean =
        paths[route]?.let { runCatching { it.send(signal) }.getOrNull() } ?: false
}
