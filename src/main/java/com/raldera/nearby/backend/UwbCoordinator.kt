/*
 * Runs one friend-to-friend UWB finding session at a time over an existing direct connection. A
 * Finder sends a find request. The Target accepts it automatically when finding is already allowed
 * for that friend, or after the user decides. The Finder then opens a controller session and sends
 * an offer carrying its address, channel, config and a random session key. The Target answers with
 * its controlee address, and both sides collect ranging results into the shared state flow. The
 * active SessionContext lives in `current` under sessionLock, and every handler, timeout and
 * coroutine checks `current === context` before acting, so work left over from an ended session
 * does nothing; finishSession is where `current` is cleared, the session's jobs are cancelled and
 * the terminal phase is published.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.uwb.RangingParameters
import androidx.core.uwb.RangingResult
import androidx.core.uwb.UwbAvailabilityCallback
import androidx.core.uwb.UwbComplexChannel
import androidx.core.uwb.UwbControllerSessionScope
import androidx.core.uwb.UwbDevice
import androidx.core.uwb.UwbManager
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * clock supplies wall-clock milliseconds for request expiry, packet timestamps and state updatedAt
 * values; the capability debounce uses SystemClock.elapsedRealtime instead.
 */
class UwbCoordinator(
    context: Context,
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val notifier: NearbyNotifier,
    private val diagnostics: DiagnosticsManager,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // The application context is kept rather than the given one; it is used for feature checks,
    // permission checks and creating the UwbManager.
    private val appContext = context.applicationContext
    // The SupervisorJob keeps a failing child, such as one ranging or setup coroutine, from
    // cancelling the scope's other coroutines.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializes refreshCapabilitiesNow so the debounce check, the lastCapabilityRefreshAt update
    // and the published capability come from one refresh at a time.
    private val capabilityMutex = Mutex()
    private val secureRandom = SecureRandom()
    // Guards `current`, seenRequests, transportGeneration and every mutable SessionContext field,
    // and is also used for the one-time UwbManager creation.
    internal val sessionLock = Any()
    // Maps the sessionId of each received find request to its local expiry; insertion order lets
    // pruneSeenRequests evict the oldest entries first.
    private val seenRequests = LinkedHashMap<String, Long>()

    private val mutableState = MutableStateFlow(UwbFeatureState())
    val state: StateFlow<UwbFeatureState> = mutableState.asStateFlow()

    // Returns true when the envelope was handed to the transport; while it is null, send reports
    // false for every packet.
    @Volatile private var packetSender: ((String, EncodedEnvelope) -> Boolean)? = null
    // Counts attachTransport calls so that only the holder of the newest generation can detach the
    // sender.
    private var transportGeneration = 0L
    @Volatile private var uwbManager: UwbManager? = null
    // elapsedRealtime of the last refresh that actually queried the radio; it stays 0 until the
    // first one.
    private var lastCapabilityRefreshAt = 0L

    // The only active session, or null when idle; it is compared by identity, never by data-class
    // equality.
    internal var current: SessionContext? = null

    // The capability query runs asynchronously, so state starts with the default UwbFeatureState
    // until the first refresh publishes.
    init {
        refreshCapabilities()
    }

    // Example: a first attach returns 1 and a second returns 2; a later detachTransport(1) then
    // leaves the second sender in place.
    fun attachTransport(sender: (String, EncodedEnvelope) -> Boolean): Long = synchronized(sessionLock) {
        transportGeneration += 1
        packetSender = sender
        transportGeneration
    }

    fun detachTransport(generation: Long) = synchronized(sessionLock) {
        if (generation == transportGeneration) packetSender = null
    }

    // This is fire-and-forget, and the refresh may return the cached capability if another query
    // ran within the last 2,000 ms.
    fun refreshCapabilities() {
        scope.launch { refreshCapabilitiesNow() }
    }

    // Returns true only when the request was handed to the transport; every other outcome
    // publishes or finishes with a message and returns false.
    fun startFinding(peerId: String): Boolean {
        // This is a cheap early exit; the same check is repeated under the lock at 114 because
        // another caller may claim the slot in between.
        synchronized(sessionLock) { if (current != null) return false }

        val peer = repository.snapshot.value.peers.firstOrNull { it.deviceId == peerId }
        val localCapability = state.value.localCapability
        // The first failing condition wins. For example, missing permission and an out-of-range
        // peer together yield "Permission needed."
        val rejection = when {
            !localCapability.hardwareSupported ->
                "UWB isn't supported."
            !localCapability.permissionGranted ->
                "Permission needed."
            !localCapability.available ->
                "Turn on UWB."
            !localCapability.ready ->
                "UWB isn't ready."
            // Past this branch, peer is smart-cast to non-null for the checks that follow.
            peer == null || !repository.isFriendAuthorized(peer.deviceId) ->
                "Friends only."
            !peer.isConnected ->
                "${peer.displayName} is outside direct range."
            !peer.capabilities.contains("uwb-v1") ->
                "UWB isn't available on ${peer.displayName}'s phone."
            // null means no STS mode is supported by both this device and the peer's advertised
            // capabilities.
            sharedConfig(localCapability, peer.capabilities) == null ->
                "UWB isn't available between these phones."
            else -> null
        }
        if (rejection != null) {
            diagnostics.record(DiagnosticCategory.Uwb, "find_start_rejected", rejection, severity = DiagnosticSeverity.Warning, peerId = peerId)
            // publishTerminal only writes when no session is current, so a rejected attempt never
            // overwrites a running session's state; the refresh follows because a stale local
            // capability may have caused the rejection.
            publishTerminal(peerId, FindRole.Finder, FindPhase.Error, rejection)
            refreshCapabilities()
            return false
        }

        // The sessionId doubles as the request packet's id, so diagnostics and the peer's dedupe
        // see one value. expiresAt is now + 45,000 ms.
        val sessionId = UUID.randomUUID().toString()
        val now = clock()
        val expiresAt = now + RequestLifetimeMillis
        val context = synchronized(sessionLock) {
            if (current != null) return false
            SessionContext(
                sessionId = sessionId,
                peerId = peerId,
                role = FindRole.Finder,
                expiresAt = expiresAt,
                authorized = false
            ).also { created ->
                current = created
                mutableState.update {
                    it.copy(
                        incomingRequest = null,
                        session = UwbSessionState(
                            sessionId = sessionId,
                            peerId = peerId,
                            role = FindRole.Finder,
                            phase = FindPhase.Requesting,
                            message = "Waiting for ${peer?.displayName ?: "your friend"}…",
                            updatedAt = now
                        )
                    )
                }
            }
        }
        Log.i(Tag, "Requesting find session with ${peerId.take(8)}")
        diagnostics.record(DiagnosticCategory.Uwb, "find_requested", "UWB find request started", peerId = peerId, packetId = sessionId)
        // While the phase is still Requesting, this timeout sends FindStop and ends the session as
        // Ended rather than Error.
        schedulePhaseTimeout(context, RequestLifetimeMillis, "The find request expired.")

        // The request carries its own sessionId and expiresAt, which the Target uses for dedupe
        // and local expiry.
        if (!send(peerId, PacketType.FindRequest, JSONObject()
                .put(KeySessionId, sessionId)
                .put(KeyExpiresAt, expiresAt), id = sessionId, createdAt = now)
        ) {
            finishSession(context, FindPhase.Error, "The direct connection was lost.")
            return false
        }
        return true
    }

    // Only valid while this device is Target and the pending incomingRequest still matches
    // `current`; once the request is answered, incomingRequest is null and later calls return
    // false.
    fun respondToIncoming(decision: FindDecision): Boolean {
        val context = synchronized(sessionLock) {
            current
                ?.takeIf { it.role == FindRole.Target && mutableState.value.incomingRequest?.sessionId == it.sessionId }
        } ?: return false
        // The consent notification is withdrawn before the decision is processed, whatever the
        // outcome.
        notifier.cancelFinding(context.peerId)

        // AlwaysAllow must persist the permission first. The state is moved to Connecting under
        // the lock right away, which also clears incomingRequest, so a second tap fails the check
        // at 155.
        if (decision == FindDecision.AlwaysAllow) {
            val claimed = synchronized(sessionLock) {
                // `return false` here returns from respondToIncoming, not just from the lock
                // block.
                if (current !== context) return false
                mutableState.update {
                    it.copy(incomingRequest = null, session = it.session.copy(
                        phase = FindPhase.Connecting,
                        message = "Connecting…"
                    ))
                }
                true
            }
            if (!claimed) return false
            // The call returns true before the permission is saved. If saving fails, a Reject is
            // sent and the session ends with Error.
            scope.launch {
                if (!repository.setAllowFindingAndAwait(context.peerId, true)) {
                    sendFindResponse(context, FindDecision.Reject)
                    finishSession(context, FindPhase.Error, "Could not save permission.")
                } else {
                    completeIncomingResponse(context, decision)
                }
            }
            return true
        }

        return completeIncomingResponse(context, decision)
    }

    // Any decision other than Reject marks the context authorized, which handleOffer requires
    // before it accepts an offer.
    private fun completeIncomingResponse(context: SessionContext, decision: FindDecision): Boolean {
        synchronized(sessionLock) {
            if (current !== context) return false
            if (decision != FindDecision.Reject) context.authorized = true
        }
        if (decision != FindDecision.Reject) {
            // The 25,000 ms setup timeout is scheduled before the response goes out, so it covers
            // the wait for the Finder's offer; if the send fails, finishSession cancels it.
            schedulePhaseTimeout(context, SetupTimeoutMillis, "Could not connect.")
        }
        Log.i(Tag, "Responding ${decision.name} to ${context.peerId.take(8)}")
        diagnostics.record(DiagnosticCategory.Uwb, "find_response", "Responded ${decision.name} to find request", peerId = context.peerId, packetId = context.sessionId)
        if (!sendFindResponse(context, decision)) {
            finishSession(context, FindPhase.Error, "The direct connection was lost.")
            return false
        }
        if (decision == FindDecision.Reject) {
            finishSession(context, FindPhase.Ended, "Find request rejected.")
            return true
        }
        // If the session already ended, the response has been sent and true is still returned, but
        // no active notification is posted.
        synchronized(sessionLock) {
            if (current === context) mutableState.update {
                it.copy(incomingRequest = null, session = it.session.copy(
                    phase = FindPhase.Connecting,
                    message = "Connecting…"
                ))
            } else return true
        }
        notifyTargetActive(context)
        return true
    }

    // Marking stopping first makes a concurrent failSession skip its own FindStop. The send result
    // is ignored because the local session ends either way.
    fun stopFinding(reason: String = "Stopped by user") {
        val context = synchronized(sessionLock) {
            current?.also { it.stopping = true }
        } ?: return
        val peerId = context.peerId
        val sessionId = context.sessionId
        send(peerId, PacketType.FindStop, JSONObject()
            .put(KeySessionId, sessionId)
            .put(KeyReason, reason.take(MaxReasonLength)))
        finishSession(context, FindPhase.Ended, reason)
    }

    // Only a session with this exact peer is ended; other disconnects are ignored.
    fun onPeerDisconnected(peerId: String) {
        val context = synchronized(sessionLock) { current?.takeIf { it.peerId == peerId } } ?: return
        finishSession(context, FindPhase.Error, "The direct connection was lost.")
    }

    fun onPeerAuthorizationRevoked(peerId: String) {
        val context = synchronized(sessionLock) { current?.takeIf { it.peerId == peerId } } ?: return
        finishSession(context, FindPhase.Ended, "Friend finding permission ended.")
    }

    // Packets from non-friends are dropped before diagnostics are recorded, and packet types not
    // handled here are ignored.
    suspend fun handleEnvelope(envelope: WireEnvelope) {
        if (!isFriend(envelope.senderId)) {
            Log.w(Tag, "Ignoring ${envelope.type} from non-friend ${envelope.senderId.take(8)}")
            return
        }
        Log.i(Tag, "Received ${envelope.type} from ${envelope.senderId.take(8)}")
        diagnostics.record(DiagnosticCategory.Uwb, "uwb_packet_received", "Received ${envelope.type.name}", peerId = envelope.senderId, packetId = envelope.id)
        when (envelope.type) {
            PacketType.FindRequest -> handleFindRequest(envelope)
            PacketType.FindResponse -> handleFindResponse(envelope)
            PacketType.UwbOffer -> handleOffer(envelope)
            PacketType.UwbAnswer -> handleAnswer(envelope)
            PacketType.FindStop -> handleStop(envelope)
            else -> Unit
        }
    }

    // A packet that fails to parse is dropped silently with no reply.
    private suspend fun handleFindRequest(envelope: WireEnvelope) {
        val request = runCatching { protocolCodec.findRequestPacket(envelope) }.getOrNull() ?: return
        val now = clock()
        // Derives the local expiry from the sender's createdAt and expiresAt, the local clock and
        // the 45,000 ms lifetime; null means the request is treated as stale.
        val expiresAt = FindRequestPolicy.localExpiry(
            envelope.createdAt,
            request.expiresAt,
            now,
            RequestLifetimeMillis
        ) ?: run {
            Log.w(Tag, "Ignoring stale find request from ${envelope.senderId.take(8)}")
            return
        }
        // A forced refresh suspends under capabilityMutex, so a request arriving before the first
        // capability query finishes is judged on fresh data.
        if (!state.value.localCapability.ready) refreshCapabilitiesNow(force = true)
        // A sender missing from the repository snapshot gets no reply at all.
        val peer = repository.snapshot.value.peers.firstOrNull { it.deviceId == envelope.senderId } ?: return
        val unavailable = !(state.value.localCapability.ready &&
            peer.isConnected &&
            peer.capabilities.contains("uwb-v1") &&
            sharedConfig(state.value.localCapability, peer.capabilities) != null)

        // The sessionId is recorded before availability is decided, so a retransmitted request,
        // even one that will be rejected, gets only one reply.
        val duplicate = synchronized(sessionLock) {
            pruneSeenRequests(now)
            if (seenRequests.containsKey(request.sessionId)) true else {
                seenRequests[request.sessionId] = expiresAt
                false
            }
        }
        if (duplicate) return

        // authorized comes from the stored peer.allowFinding flag. When it is true the session
        // goes straight to Connecting with no incomingRequest; otherwise it waits in
        // AwaitingApproval with an incomingRequest for the UI.
        val accepted = synchronized(sessionLock) {
            if (unavailable || current != null) null else SessionContext(
                sessionId = request.sessionId,
                peerId = envelope.senderId,
                role = FindRole.Target,
                expiresAt = expiresAt,
                authorized = peer.allowFinding
            ).also { created ->
                current = created
                mutableState.update {
                    it.copy(
                        incomingRequest = if (created.authorized) null else IncomingFindRequest(
                            sessionId = created.sessionId,
                            peerId = created.peerId,
                            expiresAt = created.expiresAt
                        ),
                        session = UwbSessionState(
                            sessionId = created.sessionId,
                            peerId = created.peerId,
                            role = FindRole.Target,
                            phase = if (created.authorized) FindPhase.Connecting else FindPhase.AwaitingApproval,
                            message = if (created.authorized) "Connecting…" else "Your approval is required.",
                            updatedAt = now
                        )
                    )
                }
            }
        }
        // The throwaway SessionContext is never stored in `current`; it only supplies the peer and
        // sessionId for the Reject packet.
        if (accepted == null) {
            Log.w(Tag, "Rejecting find request from ${envelope.senderId.take(8)} (unavailable=$unavailable, busy=${synchronized(sessionLock) { current != null }})")
            sendFindResponse(
                SessionContext(request.sessionId, envelope.senderId, FindRole.Target, expiresAt, false),
                FindDecision.Reject
            )
            return
        }

        // When authorized, the reply carries AlwaysAllow and the setup timeout starts before
        // sending, so it covers the wait for the offer.
        if (accepted.authorized) {
            schedulePhaseTimeout(accepted, SetupTimeoutMillis, "Could not connect.")
            if (!sendFindResponse(accepted, FindDecision.AlwaysAllow)) {
                finishSession(accepted, FindPhase.Error, "The direct connection was lost.")
                return
            }
            notifyTargetActive(accepted)
        } else {
            Log.i(Tag, "Find request from ${accepted.peerId.take(8)} is awaiting consent")
            notifier.findRequest(accepted.peerId, peer.displayName)
            // The session may end while the notification is being posted, for example through a
            // disconnect, so it is withdrawn if this context is no longer current.
            if (synchronized(sessionLock) { current !== accepted }) notifier.cancelFinding(accepted.peerId)
            // The remaining lifetime is used, with a floor of 1 ms. Example: expiresAt = now +
            // 30,000 gives a 30,000 ms timeout that ends the session in AwaitingApproval with a
            // Reject and FindStop.
            schedulePhaseTimeout(accepted, (accepted.expiresAt - now).coerceAtLeast(1), "The find request expired.")
        }
    }

    // Responses are accepted only while the Finder is still Requesting, so duplicate or late
    // responses find no context and are ignored.
    private fun handleFindResponse(envelope: WireEnvelope) {
        val packet = runCatching { protocolCodec.findResponsePacket(envelope) }.getOrNull() ?: return
        val context = synchronized(sessionLock) {
            current?.takeIf {
                it.sessionId == packet.sessionId &&
                    it.peerId == envelope.senderId &&
                    it.role == FindRole.Finder &&
                    mutableState.value.session.phase == FindPhase.Requesting
            }
        } ?: return
        if (packet.decision == FindDecision.Reject) {
            finishSession(context, FindPhase.Ended, "${peerName(context.peerId)} declined the request.")
            return
        }
        // If the session ended just before this line, updateSession and cancelPhaseTimeout both
        // no-op, and beginController fails its check and stops.
        synchronized(sessionLock) { if (current === context) context.authorized = true }
        updateSession(context) { it.copy(phase = FindPhase.Connecting, message = "Connecting…") }
        // The request timeout is cancelled here; beginController schedules a new setup timeout
        // once the controller is ready.
        cancelPhaseTimeout(context)
        beginController(context)
    }

    // Setup runs on the IO scope. require, check and error() failures all reach failSession, while
    // a CancellationException is rethrown so cancellation is not reported as a failure.
    private fun beginController(context: SessionContext) {
        scope.launch {
            try {
                if (!state.value.localCapability.ready) refreshCapabilitiesNow(force = true)
                val local = state.value.localCapability
                val peer = repository.snapshot.value.peers.firstOrNull { it.deviceId == context.peerId }
                    ?: error("Friend is no longer available")
                // The mode is recomputed because the peer's capabilities may have changed since
                // the request.
                val configType = sharedConfig(local, peer.capabilities) ?: error("No shared UWB security mode")
                val manager = getManager()
                val controller = manager.controllerSessionScope()
                val ranging = controller.rangingCapabilities
                // A failed require throws IllegalArgumentException, which readableError turns into
                // "Could not start finding."
                require(ranging.isDistanceSupported && ranging.supportedConfigIds.contains(configType)) {
                    "UWB ranging mode is unsupported"
                }
                // Config 4 (provisioned STS) takes a 16-byte session key, static STS an 8-byte one.
                val sessionKey = ByteArray(if (configType == 4) 16 else 8)
                secureRandom.nextBytes(sessionKey)
                val offer = UwbOfferPacket(
                    sessionId = context.sessionId,
                    controllerAddress = controller.localAddress.address.copyOf(),
                    channel = controller.uwbComplexChannel.channel,
                    preambleIndex = controller.uwbComplexChannel.preambleIndex,
                    rangingSessionId = secureRandom.nextInt(Int.MAX_VALUE - 1) + 1,
                    configType = configType,
                    sessionKey = sessionKey
                )
                Log.i(Tag, "Controller ready for ${context.peerId.take(8)} (config=${offer.configType}, channel=${offer.channel})")
                // check throws if the session ended while the controller was being created;
                // failSession then returns early because the context is no longer current. The
                // stored scope and offer are what handleAnswer needs.
                synchronized(sessionLock) {
                    check(current === context)
                    context.controllerScope = controller
                    context.offer = offer
                }
                // This replaces any earlier timeout and covers the wait for the Target's answer.
                schedulePhaseTimeout(context, SetupTimeoutMillis, "Could not connect.")
                // Byte fields are sent as base64url strings; a failed send becomes an exception
                // and goes to failSession.
                if (!send(context.peerId, PacketType.UwbOffer, JSONObject()
                        .put(KeySessionId, context.sessionId)
                        .put(KeyControllerAddress, IdentityManager.encodeBase64Url(offer.controllerAddress))
                        .put(KeyChannel, offer.channel)
                        .put(KeyPreambleIndex, offer.preambleIndex)
                        .put(KeyRangingSessionId, offer.rangingSessionId)
                        .put(KeyConfigType, offer.configType)
                        .put(KeySessionKey, IdentityManager.encodeBase64Url(offer.sessionKey)))
                ) error("The direct connection was lost")
                updateSession(context) { it.copy(message = "Waiting for ${peer.displayName}…") }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failSession(context, readableError(error))
            }
        }
    }

    // An offer is accepted only by an authorized Target for the same session and sender.
    private fun handleOffer(envelope: WireEnvelope) {
        val offer = runCatching { protocolCodec.uwbOfferPacket(envelope) }.getOrNull() ?: return
        val context = synchronized(sessionLock) {
            current?.takeIf {
                it.sessionId == offer.sessionId &&
                    it.peerId == envelope.senderId &&
                    it.role == FindRole.Target &&
                    it.authorized
            }
        } ?: return
        val peer = repository.snapshot.value.peers.firstOrNull { it.deviceId == context.peerId }
        // The Target requires the offered mode to equal the one it would pick itself; a peer
        // missing from the snapshot gives emptySet, then null, so the offer is treated as a
        // mismatch.
        val localMode = sharedConfig(state.value.localCapability, peer?.capabilities ?: emptySet())
        if (localMode != offer.configType) {
            failSession(context, "The phones could not agree on UWB security.")
            return
        }
        val accepted = synchronized(sessionLock) {
            // Only the first offer starts a controlee; a duplicate finds context.offer already set
            // and is ignored.
            if (current !== context || context.offer != null) false else {
                context.offer = offer
                true
            }
        }
        if (!accepted) return
        beginControlee(context, offer)
    }

    // The controlee also checks that the offered channel is supported, because the channel was
    // chosen by the controller.
    private fun beginControlee(context: SessionContext, offer: UwbOfferPacket) {
        scope.launch {
            try {
                val manager = getManager()
                val controlee = manager.controleeSessionScope()
                val ranging = controlee.rangingCapabilities
                require(ranging.isDistanceSupported &&
                    ranging.supportedConfigIds.contains(offer.configType) &&
                    ranging.supportedChannels.contains(offer.channel)
                ) { "UWB session parameters are unsupported" }
                // A session that ended during controlee creation fails here before any answer is
                // sent.
                synchronized(sessionLock) { check(current === context) }
                if (!send(context.peerId, PacketType.UwbAnswer, JSONObject()
                        .put(KeySessionId, context.sessionId)
                        .put(KeyControleeAddress, IdentityManager.encodeBase64Url(controlee.localAddress.address)))
                ) error("The direct connection was lost")
                Log.i(Tag, "Controlee ready for ${context.peerId.take(8)}")
                // The controlee uses the controller's address and the offered channel and
                // preamble; the controller side passes null instead, at 476.
                val parameters = rangingParameters(offer, offer.controllerAddress, complexChannel = UwbComplexChannel(offer.channel, offer.preambleIndex))
                collectRanging(context) { onResult ->
                    controlee.collectControleeRanging(parameters, onResult)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failSession(context, readableError(error))
            }
        }
    }

    // The answer is accepted once: answerReceived is set under the lock. It needs the
    // controllerScope and offer stored by beginController, so an answer that arrives before they
    // are stored is dropped.
    private fun handleAnswer(envelope: WireEnvelope) {
        val answer = runCatching { protocolCodec.uwbAnswerPacket(envelope) }.getOrNull() ?: return
        val context = synchronized(sessionLock) {
            // `return` here returns from handleAnswer when no session is active.
            val candidate = current ?: return
            if (candidate.sessionId != answer.sessionId ||
                candidate.peerId != envelope.senderId ||
                candidate.role != FindRole.Finder ||
                !candidate.authorized ||
                candidate.controllerScope == null ||
                candidate.offer == null ||
                candidate.answerReceived
            ) return
            candidate.answerReceived = true
            candidate
        }
        val controller = context.controllerScope ?: return
        val offer = context.offer ?: return
        val parameters = rangingParameters(offer, answer.controleeAddress, complexChannel = null)
        collectRanging(context) { onResult ->
            controller.collectControllerRanging(parameters, onResult)
        }
    }

    // The job is created lazily so it is registered in the context before it runs. Registering it
    // replaces the pending phase timeout and any earlier ranging job; if the session has already
    // ended, the job is cancelled without ever starting.
    private fun collectRanging(
        context: SessionContext,
        collector: suspend (suspend (RangingResult) -> Unit) -> Unit
    ) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // The 300,000 ms limit starts when result collection begins, not when the request
                // was sent.
                scheduleMaximumSession(context)
                collector { result ->
                    when (result) {
                        is RangingResult.RangingResultPosition -> {
                            val position = result.position
                            // Non-finite values become null and negative distances are clamped, so
                            // -0.3 becomes 0.0 and NaN becomes null.
                            val distance = position.distance?.value?.takeIf(Float::isFinite)?.coerceAtLeast(0f)
                            val azimuth = position.azimuth?.value?.takeIf(Float::isFinite)
                            val elevation = position.elevation?.value?.takeIf(Float::isFinite)
                            updateSession(context) {
                                it.copy(
                                    phase = FindPhase.Ranging,
                                    distanceMeters = distance,
                                    azimuthDegrees = azimuth,
                                    elevationDegrees = elevation,
                                    message = "Displaying live UWB data."
                                )
                            }
                        }
                        is RangingResult.RangingResultPeerDisconnected -> {
                            // Marking stopping keeps failSession from sending a FindStop to a peer
                            // that has already left.
                            synchronized(sessionLock) { context.stopping = true }
                            throw RangingStoppedException("${peerName(context.peerId)} left the session.")
                        }
                        is RangingResult.RangingResultFailure -> throw RangingStoppedException("UWB finding stopped.")
                        else -> handleRangingResult(context, result)
                    }
                }
                // A collector that returns normally ends the session as Ended, if it is still
                // current.
                if (synchronized(sessionLock) { current === context }) {
                    finishSession(context, FindPhase.Ended, "Finding ended.")
                }
            } catch (cancelled: CancellationException) {
                // Cancelled by finishSession or by a newer ranging job.
            } catch (error: RangingStoppedException) {
                // The failure is reported after RangingFailureGraceMillis (200 ms). If a FindStop
                // or another path ends the session in that window, failSession finds the context
                // is no longer current and does nothing.
                delay(RangingFailureGraceMillis)
                failSession(context, error.message ?: "Finding stopped.")
            } catch (error: Exception) {
                failSession(context, readableError(error))
            }
        }
        // `return` here leaves collectRanging after cancelling the unstarted job.
        val previousJobs = synchronized(sessionLock) {
            if (current !== context) { job.cancel(); return }
            listOfNotNull(context.phaseTimeoutJob, context.rangingJob).also {
                context.phaseTimeoutJob = null
                context.rangingJob = job
            }
        }
        // Jobs taken out of the context are cancelled outside the lock, before the new job starts.
        previousJobs.forEach { it.cancel() }
        job.start()
    }

    // Marking stopping means finishing does not echo a FindStop back to the peer that sent one.
    private fun handleStop(envelope: WireEnvelope) {
        val packet = runCatching { protocolCodec.findStopPacket(envelope) }.getOrNull() ?: return
        val context = synchronized(sessionLock) {
            current?.takeIf { it.sessionId == packet.sessionId && it.peerId == envelope.senderId }
                ?.also { it.stopping = true }
        } ?: return
        finishSession(context, FindPhase.Ended, "Finding stopped.")
    }

    // Arguments are positional: config type, ranging session id, sub-session id 0, a copy of the
    // session key, no sub-session key, the complex channel, the single peer device and the
    // automatic update rate. Copies keep the offer's arrays unchanged.
    private fun rangingParameters(
        offer: UwbOfferPacket,
        peerAddress: ByteArray,
        complexChannel: UwbComplexChannel?
    ) = RangingParameters(
        offer.configType,
        offer.rangingSessionId,
        0,
        offer.sessionKey.copyOf(),
        null,
        complexChannel,
        listOf(UwbDevice.createForAddress(peerAddress.copyOf())),
        RangingParameters.RANGING_UPDATE_RATE_AUTOMATIC
    )

    // The cached capability is returned when the call is not forced, less than 2,000 ms have
    // passed, the stored status is not "Checking UWB support…" and hardware and permission are
    // unchanged. Example: a refresh at 10,000 and a call at 11,500 return the cache, while a call
    // at 12,000 queries again.
    internal suspend fun refreshCapabilitiesNow(force: Boolean = false): LocalUwbCapability = capabilityMutex.withLock {
        // Hardware support requires API 31 (S) and the FEATURE_UWB system feature.
        val hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_UWB)
        val permission = hardware && NearbyPermissions.hasUwbPermission(appContext)
        val previous = state.value.localCapability
        val elapsed = SystemClock.elapsedRealtime()
        if (
            !force &&
            elapsed - lastCapabilityRefreshAt < CapabilityRefreshDebounceMillis &&
            previous.statusMessage != "Checking UWB support…" &&
            previous.hardwareSupported == hardware &&
            previous.permissionGranted == permission
        ) return previous
        // The timestamp is taken before the query, so a slow or failing query still starts the
        // 2,000 ms debounce window.
        lastCapabilityRefreshAt = elapsed

        val capability = when {
            !hardware -> LocalUwbCapability(statusMessage = "UWB is not available on this phone.")
            !permission -> LocalUwbCapability(hardwareSupported = true, statusMessage = "UWB permission is required.")
            else -> runCatching {
                val manager = getManager()
                if (!manager.isAvailable()) {
                    LocalUwbCapability(
                        hardwareSupported = true,
                        permissionGranted = true,
                        statusMessage = "UWB is switched off or unavailable in this region."
                    )
                } else {
                    val controller = manager.controllerSessionScope()
                    val ranging = controller.rangingCapabilities
                    val staticSts = ranging.supportedConfigIds.contains(RangingParameters.CONFIG_UNICAST_DS_TWR)
                    // Config 4 is the provisioned STS mode.
                    val provisionedSts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        ranging.supportedConfigIds.contains(4)
                    LocalUwbCapability(
                        hardwareSupported = true,
                        permissionGranted = true,
                        available = true,
                        distanceSupported = ranging.isDistanceSupported,
                        azimuthSupported = ranging.isAzimuthalAngleSupported,
                        elevationSupported = ranging.isElevationAngleSupported,
                        staticStsSupported = staticSts,
                        provisionedStsSupported = provisionedSts,
                        backgroundRangingSupported = ranging.isBackgroundRangingSupported,
                        statusMessage = when {
                            !ranging.isDistanceSupported -> "This UWB radio cannot report distance."
                            provisionedSts -> "UWB ready · secure ranging"
                            staticSts -> "UWB ready"
                            else -> "No compatible UWB ranging mode is available."
                        }
                    )
                }
            }.getOrElse { error ->
                Log.w(Tag, "Could not query UWB capability", error)
                LocalUwbCapability(hardwareSupported = true, permissionGranted = true, statusMessage = readableError(error))
            }
        }
        // The capability is published on every real query, but a diagnostic is recorded only when
        // it changed; it is a Warning when hardware exists but the capability is not ready.
        mutableState.update { it.copy(localCapability = capability) }
        if (capability != previous) {
            diagnostics.record(
                category = DiagnosticCategory.Uwb,
                code = "capability_updated",
                message = capability.statusMessage,
                severity = if (capability.hardwareSupported && !capability.ready) DiagnosticSeverity.Warning else DiagnosticSeverity.Info,
                details = mapOf(
                    "ready" to capability.ready.toString(),
                    "distance" to capability.distanceSupported.toString(),
                    "azimuth" to capability.azimuthSupported.toString()
                )
            )
        }
        Log.i(Tag, "Capability hardware=${capability.hardwareSupported} ready=${capability.ready} distance=${capability.distanceSupported} azimuth=${capability.azimuthSupported} elevation=${capability.elevationSupported} static=${capability.staticStsSupported} provisioned=${capability.provisionedStsSupported}")
        // The advertised capability strings are refreshed after every real query, and the
        // repository is refreshed too.
        identityManager.updateCapabilities(capability.advertisedCapabilities())
        repository.refresh()
        capability
    }

    // This is double-checked lazy creation: the @Volatile read skips the lock once the manager
    // exists. A failure to register the availability callback is ignored, and each callback
    // launches refreshOnUwbStateChanged on the scope.
    private fun getManager(): UwbManager = uwbManager ?: synchronized(sessionLock) {
        uwbManager ?: UwbManager.createInstance(appContext).also { manager ->
            uwbManager = manager
            runCatching {
                manager.setUwbAvailabilityCallback(
                    ContextCompat.getMainExecutor(appContext),
                    object : UwbAvailabilityCallback {
                        override fun onUwbStateChanged(isAvailable: Boolean, reason: Int) {
                            scope.launch { refreshOnUwbStateChanged() }
                        }
                    }
                )
            }
        }
    }

    // The decision is sent by its enum name.
    private fun sendFindResponse(context: SessionContext, decision: FindDecision): Boolean = send(
        context.peerId,
        PacketType.FindResponse,
        JSONObject()
            .put(KeySessionId, context.sessionId)
            .put(KeyDecision, decision.name)
    )

    // Returns true only when encoding succeeds and an attached sender accepts the envelope. The
    // recipient's encryption key is passed only when the peer advertises e2ee-hpke-v1; otherwise
    // the codec receives null.
    private fun send(
        peerId: String,
        type: PacketType,
        body: JSONObject,
        id: String = UUID.randomUUID().toString(),
        createdAt: Long = clock()
    ): Boolean {
        val result = runCatching {
            val recipientPublicKey = repository.snapshot.value.peers
                .firstOrNull { it.deviceId == peerId && it.capabilities.contains("e2ee-hpke-v1") }
                ?.encryptionPublicKey
            protocolCodec.create(type, peerId, body, id, createdAt, recipientPublicKey)
        }
        val encoded = result.getOrElse { error ->
            Log.w(Tag, "Could not encode $type", error)
            return false
        }
        val sent = packetSender?.invoke(peerId, encoded) == true
        Log.i(Tag, "${if (sent) "Sent" else "Could not send"} $type to ${peerId.take(8)}")
        return sent
    }

    // Each context holds at most one phase timeout, and scheduling a new one cancels the previous
    // one. The timeout is registered before it starts, so an ended session never runs it.
    private fun schedulePhaseTimeout(context: SessionContext, delayMillis: Long, message: String) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayMillis)
            val expired = synchronized(sessionLock) { current === context }
            if (!expired) return@launch
            // The phase read here is the global session state. Connecting ends as Error through
            // failSession; any other phase, such as Requesting or AwaitingApproval, sends FindStop
            // (and a Reject from a Target) and ends as Ended.
            if (mutableState.value.session.phase == FindPhase.Connecting) {
                failSession(context, message)
            } else {
                synchronized(sessionLock) { context.stopping = true }
                if (context.role == FindRole.Target) {
                    sendFindResponse(context, FindDecision.Reject)
                }
                send(context.peerId, PacketType.FindStop, JSONObject()
                    .put(KeySessionId, context.sessionId)
                    .put(KeyReason, message.take(MaxReasonLength)))
                finishSession(context, FindPhase.Ended, message)
            }
        }
        val previous = synchronized(sessionLock) {
            if (current !== context) { job.cancel(); return }
            context.phaseTimeoutJob.also { context.phaseTimeoutJob = job }
        }
        previous?.cancel()
        job.start()
    }

    // The maximum-session job is registered the same way as the phase timeout; 5 * 60,000 gives
    // 300,000 ms.
    private fun scheduleMaximumSession(context: SessionContext) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(MaximumSessionMillis)
            if (synchronized(sessionLock) { current === context }) {
                synchronized(sessionLock) { context.stopping = true }
                send(context.peerId, PacketType.FindStop, JSONObject()
                    .put(KeySessionId, context.sessionId)
                    .put(KeyReason, "Session time limit reached"))
                finishSession(context, FindPhase.Ended, "Five-minute session limit reached.")
            }
        }
        val previous = synchronized(sessionLock) {
            if (current !== context) { job.cancel(); return }
            context.maximumSessionJob.also { context.maximumSessionJob = job }
        }
        previous?.cancel()
        job.start()
    }

    // The timeout is only cleared for the current session; for an ended context this returns
    // without cancelling.
    private fun cancelPhaseTimeout(context: SessionContext) {
        val previous = synchronized(sessionLock) {
            if (current !== context) return
            context.phaseTimeoutJob.also { context.phaseTimeoutJob = null }
        }
        previous?.cancel()
    }

    // FindStop goes out only on the first transition to stopping; if a user stop, peer stop or
    // peer disconnect already set the flag, the session ends silently.
    internal fun failSession(context: SessionContext, message: String) {
        val shouldNotify = synchronized(sessionLock) {
            if (current !== context) return
            val wasStopping = context.stopping
            context.stopping = true
            !wasStopping
        }
        if (shouldNotify) send(context.peerId, PacketType.FindStop, JSONObject()
            .put(KeySessionId, context.sessionId)
            .put(KeyReason, message.take(MaxReasonLength)))
        finishSession(context, FindPhase.Error, message)
    }

    // `current` is cleared first under the lock, so concurrent callers for the same context return
    // early. The session's id, peer and role stay in state while live measurements are reset, and
    // jobs are cancelled outside the lock.
    private fun finishSession(context: SessionContext, phase: FindPhase, message: String) {
        val jobsToCancel = synchronized(sessionLock) {
            if (current !== context) return
            current = null
            listOfNotNull(context.phaseTimeoutJob, context.maximumSessionJob, context.rangingJob)
                .also {
                    context.phaseTimeoutJob = null
                    context.maximumSessionJob = null
                    context.rangingJob = null
                    mutableState.update {
                        it.copy(
                            incomingRequest = null,
                            session = it.session.copy(
                                phase = phase,
                                message = message,
                                distanceMeters = null,
                                azimuthDegrees = null,
                                elevationDegrees = null
                            )
                        )
                    }
                }
        }
        jobsToCancel.forEach { it.cancel() }
        // The notification is withdrawn on every ending, whichever path ended the session.
        notifier.cancelFinding(context.peerId)
        Log.i(Tag, "Find session with ${context.peerId.take(8)} ended: $phase ($message)")
        diagnostics.record(DiagnosticCategory.Uwb, "find_session_ended", "${phase.name}: $message", severity = if (phase == FindPhase.Error) DiagnosticSeverity.Error else DiagnosticSeverity.Info, peerId = context.peerId, packetId = context.sessionId)
    }

    // This does nothing once the context is no longer current, so late ranging results cannot
    // overwrite a terminal state.
    internal fun updateSession(context: SessionContext, transform: (UwbSessionState) -> UwbSessionState) {
        synchronized(sessionLock) {
            if (current === context) mutableState.update { it.copy(session = transform(it.session)) }
        }
    }

    // Without an active session this publishes a standalone terminal state without a sessionId;
    // while a session is current it does nothing.
    private fun publishTerminal(peerId: String, role: FindRole, phase: FindPhase, message: String) {
        synchronized(sessionLock) {
            if (current == null) mutableState.update {
                it.copy(
                    incomingRequest = null,
                    session = UwbSessionState(peerId = peerId, role = role, phase = phase, message = message, updatedAt = clock())
                )
            }
        }
    }

    // The active notification is posted first, then withdrawn if the session ended in the
    // meantime.
    private fun notifyTargetActive(context: SessionContext) {
        notifier.findingActive(context.peerId, peerName(context.peerId))
        if (synchronized(sessionLock) { current !== context }) notifier.cancelFinding(context.peerId)
    }

    // Falls back to "Your friend" when the peer is missing from the snapshot.
    private fun peerName(peerId: String): String = repository.snapshot.value.peers
        .firstOrNull { it.deviceId == peerId }
        ?.displayName ?: "Your friend"

    private fun isFriend(peerId: String): Boolean = repository.isFriendAuthorized(peerId)

    // Provisioned STS is preferred when both sides support it. Example: a local device supporting
    // both modes and a peer advertising only uwb-static-sts-v1 gives CONFIG_UNICAST_DS_TWR.
    private fun sharedConfig(local: LocalUwbCapability, peerCapabilities: Set<String>): Int? = when {
        // Config 4: provisioned STS.
        local.provisionedStsSupported && peerCapabilities.contains("uwb-provisioned-sts-v1") ->
            4
        local.staticStsSupported && peerCapabilities.contains("uwb-static-sts-v1") ->
            RangingParameters.CONFIG_UNICAST_DS_TWR
        else -> null
    }

    // Expired entries (expiry ≤ now) go first, then the oldest inserted entries until fewer than
    // 64 remain. With 64 live entries, one is evicted and the caller's insert brings the map back
    // to 64.
    private fun pruneSeenRequests(now: Long) {
        seenRequests.entries.removeAll { it.value <= now }
        while (seenRequests.size >= MaxSeenRequests) {
            val oldest = seenRequests.entries.firstOrNull()?.key ?: break
            seenRequests.remove(oldest) ?: break
        }
    }

    // Only SecurityException gets its own message; every other error maps to "Could not start
    // finding."
    private fun readableError(error: Throwable) = when (error) {
        is SecurityException -> "Permission needed."
        else -> "Could not start finding."
    }

    // Marks an expected ranging stop whose message is shown to the user as is, unlike other
    // exceptions that go through readableError.
    internal class RangingStoppedException(message: String) : Exception(message)

    // Its mutable fields are read and written under sessionLock, and the class is compared by
    // identity throughout.
    internal data class SessionContext(
        val sessionId: String,
        val peerId: String,
        val role: FindRole,
        val expiresAt: Long,
        var authorized: Boolean,
        var controllerScope: UwbControllerSessionScope? = null,
        var offer: UwbOfferPacket? = null,
        var answerReceived: Boolean = false,
        var stopping: Boolean = false,
        var phaseTimeoutJob: Job? = null,
        var maximumSessionJob: Job? = null,
        var rangingJob: Job? = null
    )

    private companion object {
        /**
         * Timings: 45,000 ms request lifetime, 25,000 ms setup timeout, 300,000 ms session limit,
         * 2,000 ms capability debounce, 200 ms ranging grace; reasons are cut to 120 characters
         * and at most 64 request ids are remembered.
         */
        const val RequestLifetimeMillis = 45_000L
        const val SetupTimeoutMillis = 25_000L
        const val MaximumSessionMillis = 5 * 60_000L
        const val MaxSeenRequests = 64
        const val MaxReasonLength = 120
        const val CapabilityRefreshDebounceMillis = 2_000L
        const val RangingFailureGraceMillis = 200L
        const val KeySessionId = "sessionId"
        const val KeyDecision = "decision"
        const val KeyExpiresAt = "expiresAt"
        const val KeyReason = "reason"
        const val KeyControllerAddress = "controllerAddress"
        const val KeyChannel = "channel"
        const val KeyPreambleIndex = "preambleIndex"
        const val KeyRangingSessionId = "rangingSessionId"
        const val KeyConfigType = "configType"
        const val KeySessionKey = "sessionKey"
        const val KeyControleeAddress = "controleeAddress"
        const val Tag = "OffgridUwb"
    }
}
