/*
 * Builds a single process-wide set of call components around the application and forwards
 * transport events to them. Voice I/O is created per session through one factory, which supplies
 * the raw PCM loop only when the session has rangeTestAudio set. Nearby media sits inside the
 * media router, and the coordinator receives both routers, history, and a lambda that reads the
 * range-test setting each time it is called. Attaching an internet engine registers it with the
 * media router and routes its outbound signals and refreshes back through the coordinator.
 */
package com.raldera.nearby.call

import android.content.Context
import com.raldera.nearby.OffgridApplication
import com.raldera.nearby.R
import com.raldera.nearby.backend.FriendshipState
import java.io.InputStream

internal class CallRuntime private constructor(context: Context) {
    private val app = context.applicationContext as OffgridApplication
    /**
     * Read in full on first access only, then held for the runtime's lifetime; use closes the
     * resource stream.
     */
    private val rangeTestPcm16: ByteArray by lazy {
        app.resources.openRawResource(R.raw.range_test_loop).use { it.readBytes() }
    }
    /**
     * Each call to the factory creates a new AndroidVoiceIo, and a null buffer means no looped
     * test audio.
     */
    private val voiceIoFactory = CallVoiceIoFactory { session ->
        AndroidVoiceIo(if (session.rangeTestAudio) rangeTestPcm16 else null)
    }
    private val nearbyMedia = NearbyCallMediaEngine(voiceIoFactory)
    val signalRouter = CallSignalRouter()
    val mediaRouter = CallMediaRouter(nearbyMedia)
    val history = CallHistoryStore(app)
    val coordinator = CallCoordinator(
        app,
        app.identityManager.profile.deviceId,
        RepositoryCallAuthorization(app),
        signalRouter,
        mediaRouter,
        CallTelecomController(app),
        CallNotifier(app, app.diagnostics),
        CallAlertPlayer(app, app.diagnostics),
        WakeLockCallProximityController(app, app.diagnostics),
        history,
        { app.callRangeTestSettingsStore.current.enabled }
    )

    /**
     * Reuses the same voice factory, so internet sessions follow the range-test flag in the same
     * way.
     */
    fun createInternetMediaEngine(factory: InternetCallSocketFactory): InternetCallMediaEngine {
        return WebSocketCallMediaEngine(factory, voiceIoFactory)
    }

    fun attachDirectStreamTransport(transport: DirectCallStreamTransport?) {
        nearbyMedia.attachTransport(transport)
    }

    fun attachInternetMedia(engine: InternetCallMediaEngine?) {
        mediaRouter.attachInternet(engine)
        // A null engine is still passed to the router, but no signaling is wired.
        engine?.attachSignaling(object : InternetCallSignaling {
            override suspend fun send(callId: String, kind: CallSignalKind, mediaPayload: String): Boolean {
                return coordinator.sendInternetMediaSignal(callId, kind, mediaPayload)
            }

            override suspend fun refresh(callId: String): Boolean {
                return coordinator.refreshInternetMediaAuthorization(callId)
            }
        })
    }

    fun receiveVerifiedSignal(signal: CallSignal, route: CallRoute) {
        coordinator.receiveVerifiedSignal(signal, route)
    }

    fun receiveAuthenticatedNearbyStream(peerId: String, payloadId: Long, input: InputStream) {
        nearbyMedia.receiveAuthenticatedStream(peerId, payloadId, input)
    }

    fun onDirectPeerDisconnected(peerId: String) {
        nearbyMedia.onDirectPeerDisconnected(peerId)
    }

    fun onDirectMediaFailure(callId: String, message: String) {
        nearbyMedia.onOutgoingStreamFailed(callId, message)
    }

    companion object {
        @Volatile private var instance: CallRuntime? = null
        /**
         * The volatile read avoids locking once set, and the second check inside synchronized
         * stops two threads from each building a runtime.
         */
        fun get(context: Context): CallRuntime = instance ?: synchronized(this) {
            instance ?: CallRuntime(context.applicationContext).also { instance = it }
        }
    }

    private class RepositoryCallAuthorization(private val app: OffgridApplication) : CallAuthorization {
        override fun peer(peerId: String): CallPeer? {
            // A peer counts as blocked if either the repository's block check or its friendship
            // state says so.
            app.repository.snapshot.value.peers.firstOrNull { it.deviceId == peerId }?.let {
                return CallPeer(
                    it.deviceId,
                    it.displayName,
                    app.repository.isFriendAuthorized(it.deviceId),
                    app.repository.isPeerBlocked(it.deviceId) ||
                        it.friendship == FriendshipState.Blocked
                )
            }
            // Peers missing from the current snapshot give null.
            return null
        }
    }
}
