/*
 * Carries an internet call's encrypted voice frames over a binary socket. start opens the socket,
 * retrying status 403 until the attempt is cancelled or 15 s pass. It then wraps the socket in
 * ActiveSocketMedia, which runs capture, playback, sender and receiver coroutines, a peer-ready
 * timeout and a liveness watchdog. Under lock the engine tracks one opening attempt, at most one
 * active media and a bounded set of stopped call ids. stop, close and fail detach media under lock
 * and close it afterwards. Each media reports onFailure at most once, and only while it is the
 * active media.
 */
package com.raldera.nearby.call

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

const val INTERNET_CALL_AUTHORIZATION_RETRY_MILLIS = 1_000L

const val INTERNET_CALL_SOCKET_OPEN_TIMEOUT_MILLIS = 15_000L

/**
 * The watchdog polls every third of this, so with 12 000 ms a silent peer is detected between 12
 * and 16 s after its last authenticated frame.
 */
const val INTERNET_CALL_PEER_LIVENESS_TIMEOUT_MILLIS = 12_000L

const val INTERNET_CALL_PEER_READY_TIMEOUT_MILLIS = 40_000L

internal class WebSocketCallMediaEngine(
    private val socketFactory: InternetCallSocketFactory,
    private val voiceIoFactory: CallVoiceIoFactory = CallVoiceIoFactory { AndroidVoiceIo() },
    private val peerReadyTimeoutMillis: Long = INTERNET_CALL_PEER_READY_TIMEOUT_MILLIS,
    private val peerLivenessTimeoutMillis: Long = INTERNET_CALL_PEER_LIVENESS_TIMEOUT_MILLIS,
    private val monotonicClockMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val authorizationRetryMillis: Long = INTERNET_CALL_AUTHORIZATION_RETRY_MILLIS,
) : InternetCallMediaEngine, Closeable {
    // Compared by identity. cancelled is set when a newer start supersedes the attempt, when stop
    // names its call, or when the engine closes.
    private data class OpeningAttempt(
        val callId: String,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
    )

    // Owns one call's socket, voice IO, send and receive queues and four coroutines. Once closed
    // is set it never returns to open.
    private inner class ActiveSocketMedia(
        session: CallSession,
        private val codec: VoiceCodec,
        private val keys: CallMediaKeys,
        val socket: InternetCallSocket,
        val onReady: (String) -> Unit,
        val onFailure: (String, Throwable) -> Unit,
    ) : Closeable {
        val callId: String = session.callId
        val voiceIo: CallVoiceIo = voiceIoFactory.create(session)
        val failureDelivered = AtomicBoolean(false)
        private val readyDelivered = AtomicBoolean(false)
        /**
         * MIN_VALUE means no authenticated frame has arrived yet, and the watchdog ignores the
         * media until one does.
         */
        private val lastAuthenticatedFrameAt = AtomicLong(Long.MIN_VALUE)
        private val closed = AtomicBoolean(false)
        /**
         * Both queues are sized by VOICE_QUEUE_FRAMES, which is 12 frames.
         */
        private val outgoing = DroppingFrameQueue(VOICE_QUEUE_FRAMES)
        private val incoming = DroppingFrameQueue(VOICE_QUEUE_FRAMES)
        private val playbackInput = QueuedFrameInputStream(incoming)
        private var sender: Job? = null
        private var receiver: Job? = null
        private var setupTimeout: Job? = null
        private var livenessWatchdog: Job? = null

        /**
         * Throws if already closed. closed is rechecked after each voice step, because a failure
         * reported during that step may already have closed this media, and no coroutines should
         * then be launched.
         */
        fun start() = synchronized(this) {
            check(!closed.get()) { "Internet call media is closed" }
            voiceIo.startCapture(codec, keys.send, outgoing) { fail(this, it) }
            check(!closed.get()) { "Internet call media is closed" }
            voiceIo.startPlayback(
                codec = codec,
                cipher = keys.receive,
                input = playbackInput,
                onAuthenticatedFrame = ::onAuthenticatedFrame,
                onFailure = { fail(this, it) },
            )
            check(!closed.get()) { "Internet call media is closed" }
            sender = scope.launch {
                try {
                    while (isActive && !closed.get()) {
                        // A null frame ends sending quietly.
                        val frame = outgoing.take() ?: break
                        // Frames outside 1..4096 bytes, or a send the socket rejects, end sending
                        // through fail.
                        require(frame.size in 1..MAX_BINARY_FRAME_BYTES) {
                            "Encrypted voice frame is too large"
                        }
                        check(socket.sendBinary(frame)) { "Internet call socket rejected a frame" }
                    }
                } catch (error: Throwable) {
                    // Errors after close come from the teardown itself, so they are not reported.
                    if (!closed.get()) fail(this@ActiveSocketMedia, error)
                }
            }
            receiver = scope.launch {
                try {
                    while (isActive && !closed.get()) {
                        // A null read means the socket closed, and it is reported as a failure.
                        val frame = socket.receiveBinary()
                            ?: error("Internet call socket closed")
                        require(frame.size in 1..MAX_BINARY_FRAME_BYTES) {
                            "Internet voice frame exceeds the limit"
                        }
                        check(incoming.offer(frame)) { "Internet receive queue closed" }
                    }
                } catch (error: Throwable) {
                    if (!closed.get()) fail(this@ActiveSocketMedia, error)
                }
            }
            // Cancelled by the first authenticated frame. Otherwise it fails the call after
            // peerReadyTimeoutMillis, which is 40 000 ms by default.
            setupTimeout = scope.launch {
                delay(peerReadyTimeoutMillis)
                if (!closed.get() && !readyDelivered.get()) {
                    fail(this@ActiveSocketMedia, IllegalStateException("Internet call peer timed out"))
                }
            }
            livenessWatchdog = scope.launch {
                // Example: 12 000 / 3 gives 4 000 ms. coerceAtLeast keeps timeouts under 3 ms from
                // producing a zero delay.
                val interval = (peerLivenessTimeoutMillis / 3).coerceAtLeast(1L)
                while (isActive && !closed.get()) {
                    delay(interval)
                    val lastFrameAt = lastAuthenticatedFrameAt.get()
                    // Silence counts only after ready, because the setup timeout covers the time
                    // before it.
                    if (
                        readyDelivered.get() &&
                        lastFrameAt != Long.MIN_VALUE &&
                        monotonicClockMillis() - lastFrameAt >= peerLivenessTimeoutMillis
                    ) {
                        fail(this@ActiveSocketMedia, IllegalStateException("Internet call peer stopped sending audio"))
                        return@launch
                    }
                }
            }
        }

        /**
         * The timestamp is refreshed on every frame. Ready is claimed by compareAndSet under this
         * monitor, so only one frame wins and none wins after close or failure.
         */
        fun onAuthenticatedFrame() {
            lastAuthenticatedFrameAt.set(monotonicClockMillis())
            val shouldDeliverReady = synchronized(this) {
                !closed.get() &&
                    !failureDelivered.get() &&
                    readyDelivered.compareAndSet(false, true)
            }
            if (!shouldDeliverReady) return
            setupTimeout?.cancel()
            // Called after leaving this monitor, since deliverReady takes the engine lock.
            deliverReady(this)
        }

        fun isTerminal(): Boolean = closed.get() || failureDelivered.get()

        /**
         * Returns false once closed or already claimed, so one media yields at most one failure
         * report.
         */
        fun claimFailure(): Boolean = !closed.get() && failureDelivered.compareAndSet(false, true)

        fun isReady(): Boolean = readyDelivered.get()

        override fun close() {
            synchronized(this) {
                // Repeated calls return here. Errors from closing the socket are ignored.
                if (!closed.compareAndSet(false, true)) return
                sender?.cancel()
                receiver?.cancel()
                setupTimeout?.cancel()
                livenessWatchdog?.cancel()
                outgoing.close()
                incoming.close()
                playbackInput.close()
                voiceIo.close()
                runCatching { socket.close() }
            }
        }
    }

    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Insertion order lets markStoppedLocked evict the oldest id. A start for an id in this set
    // returns null, so a late start cannot revive a stopped call.
    private val stoppedCalls = LinkedHashSet<String>()
    // Volatile so setMuted can read it without the lock. Writes happen under lock.
    @Volatile
    private var active: ActiveSocketMedia? = null
    private var opening: OpeningAttempt? = null
    @Volatile
    private var signaling: InternetCallSignaling? = null

    // Any exception from the factory counts as unavailable.
    override fun isAvailable(peerId: String): Boolean =
        runCatching { socketFactory.isAvailable(peerId) }.getOrDefault(false)

    override fun attachSignaling(signaling: InternetCallSignaling) {
        this.signaling = signaling
    }

    // False when no signaling is attached or refresh does not return true.
    override suspend fun prepareInternetRoute(session: CallSession): Boolean =
        signaling?.refresh(session.callId) == true

    override suspend fun start(
        session: CallSession,
        codec: VoiceCodec,
        keys: CallMediaKeys,
        onReady: (String) -> Unit,
        onFailure: (String, Throwable) -> Unit,
    ): CallRoute? {
        // Registering this attempt marks any other in-flight opening cancelled. Its retry loop
        // stops at the next check, and its socket is discarded at the ownership check below.
        val attempt = OpeningAttempt(session.callId)
        synchronized(lock) {
            if (session.callId in stoppedCalls) return null
            opening?.cancelled?.set(true)
            opening = attempt
        }
        if (!isAvailable(session.peerId)) {
            // Clears opening only if no newer attempt has replaced this one.
            synchronized(lock) { if (opening === attempt) opening = null }
            return null
        }
        val socketResult = runCatching {
            withTimeout(INTERNET_CALL_SOCKET_OPEN_TIMEOUT_MILLIS) {
                openSocketWithAuthorizationRetry(
                    InternetCallSocketRequest(
                        callId = session.callId,
                        peerId = session.peerId,
                        direction = session.direction,
                        codec = codec.name,
                    ),
                    attempt,
                )
            }
        }
        // Errors are reported only for the current, uncancelled, unstopped attempt. For example,
        // when stop cancels the attempt, the retry loop throws, and that error is dropped here.
        socketResult.onFailure { error ->
            val shouldReport = synchronized(lock) {
                val isCurrent = opening === attempt &&
                    !attempt.cancelled.get() &&
                    session.callId !in stoppedCalls
                if (opening === attempt) opening = null
                isCurrent
            }
            if (shouldReport) onFailure(session.callId, error)
            return null
        }
        val socket = socketResult.getOrThrow()
        val media = ActiveSocketMedia(
            session,
            codec,
            keys,
            socket,
            onReady,
            onFailure,
        )
        // Installs the media only if the attempt still owns opening. The media it replaces is
        // closed outside the lock, and closing alone never calls onFailure.
        synchronized(lock) {
            if (opening !== attempt || attempt.cancelled.get() || session.callId in stoppedCalls) {
                media.close()
                return null
            }
            opening = null
            val previous = active
            active = media
            previous
        }?.close()
        // After start, the route is returned only if the media is still active and not failed. A
        // stop or failure during start yields null, and an exception goes through fail.
        return runCatching {
            media.start()
            synchronized(lock) {
                if (active === media && !media.isTerminal()) {
                    CallRoute.Internet
                } else {
                    if (active === media) active = null
                    media.close()
                    null
                }
            }
        }.getOrElse { error ->
            fail(media, error)
            null
        }
    }

    private suspend fun openSocketWithAuthorizationRetry(
        request: InternetCallSocketRequest,
        openingAttempt: OpeningAttempt,
    ): InternetCallSocket {
        while (true) {
            // The cancellation check runs before every open, including each retry after a 403
            // pause.
            check(!openingAttempt.cancelled.get()) {
                "Internet call socket opening was cancelled"
            }
            try {
                return socketFactory.open(request)
            } catch (error: InternetCallSocketOpenException) {
                // Any other status, or any other exception type, ends opening at once.
                if (error.statusCode != 403) throw error
                // A 403 is retried after a pause until the attempt is cancelled or times out.
                delay(authorizationRetryMillis.coerceAtLeast(1L))
            }
        }
    }

    override fun setMuted(muted: Boolean) {
        // Does nothing when no media is active.
        active?.voiceIo?.setMuted(muted)
    }

    override fun stop(callId: String) {
        val toClose = synchronized(lock) {
            // The id is marked even when nothing matches, so a later start for that call is
            // refused.
            markStoppedLocked(callId)
            val cancelledOpening = opening?.takeIf { it.callId == callId }
            if (cancelledOpening != null) {
                cancelledOpening.cancelled.set(true)
                opening = null
            }
            active?.takeIf { it.callId == callId }?.also { active = null }
        }
        toClose?.close()
    }

    override fun close() {
        val toClose = synchronized(lock) {
            opening?.cancelled?.set(true)
            opening = null
            // The trailing also runs even when active is null, so active is always cleared. The
            // previous value is returned for closing.
            active?.also { markStoppedLocked(it.callId) }.also { active = null }
        }
        toClose?.close()
        // Cancelled after the active media is closed. Later starts would launch into this
        // cancelled scope.
        scope.cancel()
    }

    private fun fail(candidate: ActiveSocketMedia, error: Throwable) {
        val shouldNotify = synchronized(lock) {
            // Only the media that is still active and first claims its failure gets notified.
            // Close happens in every case, and the callback runs outside the lock.
            val eligible = candidate.claimFailure() && active === candidate
            if (eligible) active = null
            eligible
        }
        candidate.close()
        if (shouldNotify) candidate.onFailure(candidate.callId, error)
    }

    private fun deliverReady(candidate: ActiveSocketMedia) {
        synchronized(lock) {
            // Rechecked under the lock so that media replaced, stopped or failed since its first
            // frame never reports ready. onReady runs while the lock is held.
            if (active === candidate && !candidate.isTerminal() && candidate.isReady()) {
                candidate.onReady(candidate.callId)
            }
        }
    }

    // The caller must hold lock. Example: adding a 65th id removes the oldest one. Re-adding an id
    // keeps its original position.
    private fun markStoppedLocked(callId: String) {
        stoppedCalls += callId
        while (stoppedCalls.size > MAX_STOPPED_CALLS) {
            stoppedCalls.remove(stoppedCalls.first())
        }
    }

    companion object {
        /**
         * Enforced on both sent and received frames.
         */
        const val MAX_BINARY_FRAME_BYTES = 4096
        private const val MAX_STOPPED_CALLS = 64
        private const val VOICE_QUEUE_FRAMES = 12
    }
}
