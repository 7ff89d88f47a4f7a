/*
 * Runs the audio for one direct nearby call at a time. Capture fills a bounded frame queue that
 * goes out as the outgoing call stream, and playback decodes the peer's incoming stream once it is
 * attached. A call becomes ready only after its outgoing stream has started and the first incoming
 * frame has authenticated; a setup timer reports failure if that does not happen in time. Incoming
 * streams that arrive before their call starts wait in a small pending map until start hands them
 * over or their timer closes them. Each ActiveMedia guards its state with its own monitor, while
 * the engine lock guards the active slot and the recently stopped call ids.
 */
package com.raldera.nearby.call

import java.io.Closeable
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NearbyCallMediaEngine(
    private val voiceIoFactory: CallVoiceIoFactory = CallVoiceIoFactory { AndroidVoiceIo() },
    private val setupTimeoutMillis: Long = DIRECT_CALL_SETUP_TIMEOUT_MILLIS,
) : CallMediaEngine {

    // Per-call media state: closed, failureDelivered and readyDelivered are one-shot flags set
    // through compareAndSet, so each terminal transition and each callback happens at most once.
    private inner class ActiveMedia(
        session: CallSession,
        val codec: VoiceCodec,
        val keys: CallMediaKeys,
        val onReady: (String) -> Unit,
        val onFailure: (String, Throwable) -> Unit,
    ) : Closeable {

        val callId: String = session.callId
        val peerId: String = session.peerId
        val voiceIo: CallVoiceIo = voiceIoFactory.create(session)

        private val frames = DroppingFrameQueue(OUTGOING_QUEUE_FRAMES)
        /**
         * The outgoing stream carries the call id and codec id header, followed by frames from the
         * same queue that capture writes into.
         */
        private val stream = QueuedCallInputStream(
            header = CallStreamHeader(callId, codec.id),
            frames = frames,
        )
        private val closed = AtomicBoolean(false)
        private val failureDelivered = AtomicBoolean(false)
        private val readyDelivered = AtomicBoolean(false)

        private var outgoing: CallStreamHandle? = null
        private var outgoingStarted = false
        private var incomingAttached = false
        private var firstFrameAuthenticated = false
        private var incomingTimeout: Job? = null

        /**
         * Throws if already closed or if the transport refuses the stream, in which case capture
         * has already started; the engine's start catches this and closes the whole media.
         */
        fun start(direct: DirectCallStreamTransport) {
            val shouldNotifyReady: Boolean
            synchronized(this) {
                check(!closed.get()) { "Direct call media is closed" }
                voiceIo.startCapture(
                    codec = codec,
                    cipher = keys.send,
                    output = frames,
                    onFailure = ::reportFailure,
                )
                outgoing = direct.sendCallStream(peerId, callId, stream)
                    ?: throw IllegalStateException("Direct call stream could not be sent")
                outgoingStarted = true
                // The timer runs in the engine scope and is cancelled by markReadyLocked,
                // reportFailure or close, whichever comes first.
                incomingTimeout = scope.launch {
                    delay(setupTimeoutMillis)
                    if (readyDelivered.get().not()) {
                        reportFailure(IllegalStateException("Direct call audio timed out"))
                    }
                }
                // Needed here because active is published before start runs, so
                // receiveAuthenticatedStream may attach input and authenticate a frame before
                // outgoingStarted is set.
                shouldNotifyReady = markReadyLocked()
            }
            // Called after this object's monitor is released, so the engine lock is never taken
            // while it is held.
            if (shouldNotifyReady) deliverReady(this)
        }

        /**
         * Accepts at most one stream, only from the session's peer and only while the call is
         * neither closed nor failed; a rejected stream is closed.
         */
        fun attachIncoming(authenticatedPeerId: String, input: InputStream) {
            var rejected = false
            var failure: Throwable? = null
            synchronized(this) {
                if (
                    authenticatedPeerId != peerId ||
                    incomingAttached ||
                    closed.get() ||
                    failureDelivered.get()
                ) {
                    rejected = true
                } else {
                    // Set before playback starts, so a second stream is rejected even if this one
                    // fails to start.
                    incomingAttached = true
                    failure = runCatching {
                        voiceIo.startPlayback(
                            codec = codec,
                            cipher = keys.receive,
                            input = input,
                            onAuthenticatedFrame = ::onFirstAuthenticatedFrame,
                            onFailure = ::reportFailure,
                        )
                    }.exceptionOrNull()
                }
            }
            if (rejected) {
                input.close()
                return
            }
            val error = failure
            // The input is closed and the failure reported after the monitor is released, because
            // onFailure runs outside it.
            if (error != null) {
                runCatching { input.close() }
                reportFailure(error)
            }
        }

        private fun onFirstAuthenticatedFrame() {
            val shouldNotifyReady = synchronized(this) {
                if (closed.get() || failureDelivered.get()) return
                firstFrameAuthenticated = true
                markReadyLocked()
            }
            if (shouldNotifyReady) deliverReady(this)
        }

        /**
         * Caller must hold this object's monitor. It returns true once at most: with the outgoing
         * stream started but no authenticated frame it returns false, and the first later frame
         * flips it to true.
         */
        private fun markReadyLocked(): Boolean {
            if (
                outgoingStarted &&
                firstFrameAuthenticated &&
                closed.get().not() &&
                failureDelivered.get().not() &&
                readyDelivered.compareAndSet(false, true)
            ) {
                incomingTimeout?.cancel()
                incomingTimeout = null
                return true
            }
            return false
        }

        val isTerminal: Boolean
            get() = closed.get() || failureDelivered.get()

        val isReady: Boolean
            get() = readyDelivered.get()

        /**
         * onFailure is never delivered after close and only for the first error; the callback runs
         * outside the monitor.
         */
        fun reportFailure(error: Throwable) {
            val shouldNotify = synchronized(this) {
                closed.get().not() &&
                    failureDelivered.compareAndSet(false, true).also { changed ->
                        if (changed) {
                            incomingTimeout?.cancel()
                            incomingTimeout = null
                        }
                    }
            }
            if (shouldNotify) onFailure(callId, error)
        }

        /**
         * Closing is idempotent and reports no failure; the outgoing handle, the queued stream and
         * the voice I/O are all released under the monitor.
         */
        override fun close() {
            synchronized(this) {
                if (closed.compareAndSet(false, true).not()) return
                incomingTimeout?.cancel()
                incomingTimeout = null
                outgoing?.close()
                outgoing = null
                stream.close()
                voiceIo.close()
            }
        }
    }

    // The supervisor keeps one failed timer or stream job from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    // Incoming streams that arrive before their call is started, keyed by call id.
    private val pending = ConcurrentHashMap<String, PendingStream>()
    // Guarded by lock; insertion order lets markStoppedLocked evict the oldest id first.
    private val stoppedCalls = linkedSetOf<String>()

    // Written under lock but read without it in receiveAuthenticatedStream, setMuted and the
    // disconnect handlers.
    @Volatile private var active: ActiveMedia? = null
    @Volatile private var transport: DirectCallStreamTransport? = null

    fun attachTransport(value: DirectCallStreamTransport?) {
        transport = value
        // Detaching the transport stops whatever call is active.
        if (value == null) active?.let { stop(it.callId) }
    }

    override fun isAvailable(peerId: String): Boolean {
        return transport?.hasDirectLink(peerId) == true
    }

    override suspend fun start(
        session: CallSession,
        codec: VoiceCodec,
        keys: CallMediaKeys,
        onReady: (String) -> Unit,
        onFailure: (String, Throwable) -> Unit,
    ): CallRoute? {
        // Returns null without building media when there is no direct link to the peer.
        val currentTransport = transport?.takeIf { it.hasDirectLink(session.peerId) } ?: return null
        val media = ActiveMedia(session, codec, keys, onReady, onFailure)
        val previous = synchronized(lock) {
            // A call id among the recently stopped ones cannot be started again.
            if (session.callId in stoppedCalls) return null
            active.also { active = media }
        }
        // The replaced call is closed outside the engine lock.
        previous?.close()

        return try {
            media.start(currentTransport)
            // A parked stream is only used if both its peer and its codec match this session;
            // otherwise it is closed.
            pending.remove(session.callId)?.let { early ->
                early.timeout.cancel()
                if (early.peerId == session.peerId && early.codecId == codec.id) {
                    media.attachIncoming(early.peerId, early.input)
                } else {
                    early.input.close()
                }
            }
            // The media may have been replaced, stopped or already failed meanwhile; then it is
            // dropped and null is returned.
            val accepted = synchronized(lock) {
                (active === media && !media.isTerminal).also { ok ->
                    if (!ok && active === media) active = null
                }
            }
            if (!accepted) {
                media.close()
                null
            } else {
                CallRoute.Nearby
            }
        } catch (failure: Throwable) {
            // Failure is reported only if this media is still the active one, so a replaced or
            // stopped call gets no callback.
            val clear = synchronized(lock) {
                (active === media).also { if (it) active = null }
            }
            if (clear) media.reportFailure(failure)
            media.close()
            null
        }
    }

    fun receiveAuthenticatedStream(peerId: String, payloadId: Long, input: InputStream) {
        scope.launch {
            // Reading the header blocks, so it runs on the IO scope; a stream whose header cannot
            // be read is closed.
            val header = runCatching { CallStreamHeader.read(input) }.getOrElse {
                input.close()
                return@launch
            }
            val current = active
            if (
                current != null &&
                current.callId == header.callId &&
                current.peerId == peerId &&
                current.codec.id == header.codecId
            ) {
                current.attachIncoming(peerId, input)
                return@launch
            }
            // At most two streams wait; with calls A and B already parked, a third stream is
            // closed even if it is for A.
            if (pending.size >= MAX_PENDING_STREAMS) {
                input.close()
                return@launch
            }
            // lateinit lets the timer body compare the stored entry's job with its own.
            lateinit var timeout: Job
            timeout = scope.launch {
                delay(PENDING_STREAM_TIMEOUT_MILLIS)
                pending.remove(header.callId)?.takeIf { it.timeout === timeout }?.input?.close()
            }
            // A newer stream for the same call id replaces the older one, whose timer is cancelled
            // and input closed.
            pending.put(
                header.callId,
                PendingStream(peerId, payloadId, header.codecId, input, timeout),
            )?.let {
                it.timeout.cancel()
                it.input.close()
            }
        }
    }

    // Fails and stops the active call with that peer, then drops its parked streams.
    fun onDirectPeerDisconnected(peerId: String) {
        active?.takeIf { it.peerId == peerId }?.let {
            it.reportFailure(IllegalStateException("Direct call link disconnected"))
            stop(it.callId)
        }
        pending.entries.filter { it.value.peerId == peerId }.forEach { entry ->
            if (pending.remove(entry.key, entry.value)) {
                entry.value.timeout.cancel()
                entry.value.input.close()
            }
        }
    }

    fun onOutgoingStreamFailed(callId: String, message: String) {
        active?.takeIf { it.callId == callId }?.let {
            it.reportFailure(IllegalStateException(message))
            stop(callId)
        }
    }

    override fun setMuted(muted: Boolean) {
        active?.voiceIo?.setMuted(muted)
    }

    // The id is marked stopped even when it is not active, so a later start for it returns null.
    override fun stop(callId: String) {
        val current = synchronized(lock) {
            markStoppedLocked(callId)
            active?.takeIf { it.callId == callId }?.also { active = null }
        }
        current?.close()
        pending.remove(callId)?.let {
            it.timeout.cancel()
            it.input.close()
        }
    }

    // onReady runs under the engine lock and only while the media is still active, ready and not
    // terminal.
    private fun deliverReady(media: ActiveMedia) {
        synchronized(lock) {
            if (active === media && media.isTerminal.not() && media.isReady) {
                media.onReady(media.callId)
            }
        }
    }

    // Caller must hold lock. Adding a 65th id evicts the oldest one.
    private fun markStoppedLocked(callId: String) {
        stoppedCalls += callId
        while (stoppedCalls.size > MAX_STOPPED_CALLS) {
            stoppedCalls.remove(stoppedCalls.first())
        }
    }

    private data class PendingStream(
        val peerId: String,
        val payloadId: Long,
        val codecId: Byte,
        val input: InputStream,
        val timeout: Job,
    )

    private companion object {
        const val OUTGOING_QUEUE_FRAMES = 12
        const val PENDING_STREAM_TIMEOUT_MILLIS = 15_000L
        const val MAX_PENDING_STREAMS = 2
        const val MAX_STOPPED_CALLS = 64
    }
}
