/*
 * Routes one call at a time over a nearby engine first and an attachable Internet engine second,
 * trying each route at most once per call attempt. Each start creates a RoutingAttempt that
 * becomes the single active attempt. A monitor lock guards the active attempt, stopped ids and
 * attempt fields, while the attempt's Mutex stops start and background recovery from walking
 * candidates at the same time. Failures reported during an engine's start move to the next
 * candidate, and later failures launch recovery on the IO scope. Mute changes carry a version, so
 * they are re-applied until they land on the engine currently in use.
 */
package com.raldera.nearby.call

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Routes call media over the nearby engine first and falls back to an optional
 * Internet engine. The router only coordinates route selection, recovery, mute,
 * and teardown.
 */
internal class CallMediaRouter(
    private val nearby: CallMediaEngine,
) : CallMediaEngine {

    /**
     * Recovery coroutines run here; the SupervisorJob keeps one failed recovery from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    /**
     * Lets a start that arrives after stop for the same call id return null. Insertion order makes
     * first() the oldest id, and re-adding an id does not move it.
     */
    private val stoppedCalls = LinkedHashSet<String>()
    /**
     * At most one attempt is active; callbacks and loops compare against it by identity to ignore
     * replaced or stopped attempts.
     */
    private var active: RoutingAttempt? = null

    @Volatile
    private var internet: InternetCallMediaEngine? = null

    /** Attach or detach the Internet engine as a hot plug-in. */
    fun attachInternet(engine: InternetCallMediaEngine?) {
        // Attaching the same engine again returns early, so an engine still in use is never
        // closed.
        val (oldEngine, activeInternet) = synchronized(lock) {
            val old = internet
            if (old === engine) return
            internet = engine
            val attempt = active
            old to attempt?.takeIf {
                it.route == CallRoute.Internet && it.engine === old && !it.stopped.get()
            }
        }
        // Recovery runs outside the lock. Internet is already in the attempt's attempted set, so
        // recovery can only move to Nearby if Nearby was not tried; otherwise the call fails with
        // this exception.
        activeInternet?.let {
            recover(it, CallRoute.Internet, InternetMediaRetiredException())
        }
        (oldEngine as? Closeable)?.close()
    }

    /** Routes a signal to the attached Internet engine, if any. */
    fun receiveInternetSignal(signal: CallSignal) {
        // Signals are dropped while no Internet engine is attached.
        internet?.receiveSignal(signal)
    }

    override fun isAvailable(peerId: String): Boolean =
        nearby.isAvailable(peerId) || internet?.isAvailable(peerId) == true

    override suspend fun start(
        session: CallSession,
        codec: VoiceCodec,
        keys: CallMediaKeys,
        onReady: (callId: String) -> Unit,
        onFailure: (callId: String, cause: Throwable) -> Unit,
    ): CallRoute? {
        val routingAttempt = RoutingAttempt(session, codec, keys, onReady, onFailure)
        // A call id already stopped yields null. Otherwise the previous attempt is marked stopped
        // and its engine is stopped outside the lock.
        val replaced = synchronized(lock) {
            if (session.callId in stoppedCalls) return null
            active.also {
                it?.stopped?.set(true)
                active = routingAttempt
            }
        }
        replaced?.engine?.stop(replaced.session.callId)

        // If no route starts, active is cleared only if it still points to this attempt, since a
        // newer start may have replaced it.
        return routingAttempt.transition.withLock { startNextLocked(routingAttempt) }
            .also { route ->
                if (route == null) {
                    synchronized(lock) {
                        if (active === routingAttempt) active = null
                    }
                }
            }
    }

    override fun setMuted(muted: Boolean) {
        val update = synchronized(lock) {
            active?.let { attempt ->
                attempt.muted = muted
                // The version lets reconcileMute detect a newer mute request that raced with its
                // engine call.
                attempt.muteVersion += 1
                MuteUpdate(
                    attempt = attempt,
                    route = attempt.route,
                    engine = attempt.engine,
                    muted = muted,
                    version = attempt.muteVersion,
                )
            }
        }
        update?.engine?.setMuted(muted)
        // With no expected route, reconcileMute re-checks against whatever engine is current,
        // covering a route switch after the snapshot.
        update?.attempt?.let(::reconcileMute)
    }

    override fun stop(callId: String) {
        val attempt = synchronized(lock) {
            stoppedCalls += callId
            // Keep only the most recently stopped call ids.
            while (stoppedCalls.size > MAX_STOPPED_CALLS) {
                stoppedCalls.remove(stoppedCalls.first())
            }
            active
                ?.takeIf { it.session.callId == callId }
                ?.also { it.stopped.set(true); active = null }
        }
        attempt?.engine?.stop(callId)
    }

    private suspend fun startNextLocked(attempt: RoutingAttempt): CallRoute? {
        while (true) {
            // Stops walking candidates once the attempt is stopped or replaced.
            if (attempt.stopped.get() ||
                synchronized(lock) { active !== attempt }
            ) return null
            val (route, engine) = nextCandidate(attempt) ?: return null
            attempt.attempted += route
            if (route == CallRoute.Internet && engine is InternetCallMediaEngine) {
                // A thrown exception counts as not prepared. The engine is stopped, and Internet
                // stays marked as attempted, so the loop moves on.
                val prepared = runCatching {
                    engine.prepareInternetRoute(attempt.session)
                }.getOrDefault(false)
                if (!prepared) {
                    engine.stop(attempt.session.callId)
                    continue
                }
            }

            // Route and engine are published before start, so mute changes and recovery can target
            // this engine during startup.
            synchronized(lock) {
                if (active !== attempt || attempt.stopped.get()) return null
                attempt.route = route
                attempt.engine = engine
            }
            // Failures reported while start is still running are collected here;
            // later failures trigger recovery instead.
            val callbackWindow = AtomicBoolean(true)
            // Only the first startup failure is kept.
            val startupFailure = AtomicReference<Throwable?>(null)
            val started = engine.start(
                session = attempt.session,
                codec = attempt.codec,
                keys = attempt.keys.forRoute(route),
                onReady = { callId ->
                    synchronized(lock) {
                        // onReady is read under the lock but invoked outside it, and only while
                        // this attempt and route are still current.
                        if (active === attempt && attempt.route == route && !attempt.stopped.get()) {
                            attempt.onReady
                        } else null
                    }?.invoke(callId)
                },
                onFailure = { _, cause ->
                    if (callbackWindow.get()) {
                        startupFailure.compareAndSet(null, cause)
                    } else {
                        // After start has returned, a failure hands over to recovery instead of
                        // this loop.
                        recover(attempt, route, cause)
                    }
                },
            )
            callbackWindow.set(false)
            val capturedFailure = startupFailure.get()
            val isCurrent = synchronized(lock) {
                active === attempt && attempt.route == route && !attempt.stopped.get()
            }
            // Success needs the engine to report the same route, no startup failure, and the
            // attempt still current. Anything else stops the engine and tries the next candidate.
            if (started == route && capturedFailure == null && isCurrent) {
                // Applies any mute set before or during startup to the newly chosen engine.
                reconcileMute(attempt, route, engine)
                return route
            }

            engine.stop(attempt.session.callId)
        }
    }

    private fun reconcileMute(
        attempt: RoutingAttempt,
        expectedRoute: CallRoute? = null,
        expectedEngine: CallMediaEngine? = null,
    ) {
        // Snapshot, apply, then verify. For example, if the snapshot has version 4 and muted true,
        // and setMuted(false) bumps the version to 5 meanwhile, the check fails and the loop
        // applies false.
        while (true) {
            val update = synchronized(lock) {
                if (active !== attempt ||
                    attempt.stopped.get() ||
                    expectedRoute != null && attempt.route != expectedRoute ||
                    expectedEngine != null && attempt.engine !== expectedEngine
                ) return
                MuteUpdate(
                    attempt = attempt,
                    route = attempt.route,
                    engine = attempt.engine,
                    muted = attempt.muted,
                    version = attempt.muteVersion,
                )
            }
            // No engine has been chosen yet; a later successful start calls reconcileMute itself.
            val engine = update.engine ?: return
            engine.setMuted(update.muted)
            val stillCurrent = synchronized(lock) {
                active === update.attempt &&
                    !update.attempt.stopped.get() &&
                    update.attempt.route == update.route &&
                    update.attempt.engine === engine &&
                    update.attempt.muteVersion == update.version
            }
            if (stillCurrent) return
        }
    }

    /**
     * Nearby is preferred. Each route is returned at most once per attempt, and null means every
     * available route was tried.
     */
    private fun nextCandidate(attempt: RoutingAttempt): Pair<CallRoute, CallMediaEngine>? {
        if (CallRoute.Nearby !in attempt.attempted && nearby.isAvailable(attempt.session.peerId)) {
            return CallRoute.Nearby to nearby
        }
        internet?.let { candidate ->
            if (
                CallRoute.Internet !in attempt.attempted &&
                candidate.isAvailable(attempt.session.peerId)
            ) return CallRoute.Internet to candidate
        }
        return null
    }

    private fun recover(attempt: RoutingAttempt, failedRoute: CallRoute, error: Throwable) {
        scope.launch {
            val attemptedRecovery = attempt.transition.withLock {
                // Ignores a failure from an attempt that was replaced, stopped, or already moved
                // off the failed route.
                if (synchronized(lock) {
                        active !== attempt ||
                            attempt.route != failedRoute ||
                            attempt.stopped.get()
                    }
                ) return@withLock false
                attempt.engine?.stop(attempt.session.callId)
                // True means no further route started, so the call has failed.
                startNextLocked(attempt) == null
            }
            if (attemptedRecovery) {
                val stillActive = synchronized(lock) {
                    (active === attempt && !attempt.stopped.get()).also {
                        // Clearing active under the lock ensures onFailure fires at most once,
                        // even if stop races with recovery.
                        if (it) active = null
                    }
                }
                if (stillActive) {
                    attempt.stopped.set(true)
                    // Reports the error that triggered recovery, not the failures of the fallback
                    // routes.
                    attempt.onFailure(attempt.session.callId, error)
                }
            }
        }
    }

    private class RoutingAttempt(
        val session: CallSession,
        val codec: VoiceCodec,
        val keys: CallMediaKeys,
        val onReady: (callId: String) -> Unit,
        val onFailure: (callId: String, cause: Throwable) -> Unit,
    ) {
        /**
         * Held for the whole candidate walk, both in start and in recover.
         */
        val transition = Mutex()
        val attempted = LinkedHashSet<CallRoute>()
        /**
         * Atomic because it is also read outside the lock, for example in the loop's first check.
         */
        val stopped = AtomicBoolean(false)
        /**
         * route, engine, muted and muteVersion are read and written under the router's lock.
         */
        var route: CallRoute? = null
        var engine: CallMediaEngine? = null
        var muted = false
        var muteVersion = 0L
    }

    /**
     * Snapshot taken under the lock so the engine call can run outside it.
     */
    private data class MuteUpdate(
        val attempt: RoutingAttempt,
        val route: CallRoute?,
        val engine: CallMediaEngine?,
        val muted: Boolean,
        val version: Long,
    )

    private companion object {
        /**
         * Bounds the memory used by stoppedCalls.
         */
        const val MAX_STOPPED_CALLS = 256
    }
}
