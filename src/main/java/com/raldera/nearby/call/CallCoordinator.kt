/*
 * Coordinates a single current voice call between a state machine, signal routes, media, the
 * system telecom layer and notifications. Public entry points, incoming verified signals and
 * telecom callbacks take `lock` and ask `machine` for the transition. They publish the resulting
 * session to `state` and the proximity controller, and only then do slow work such as sending
 * signals or starting media in `scope` coroutines. Per-call resources are keyed by call id and
 * cleared when that call ends: the ephemeral key pair, the media-started marker, the pending
 * auto-answer and telecom-bypass ids, and expiry tokens. Ending paths first claim the end under
 * the lock, then tear down outside it and keep the ended session visible briefly before clearing
 * it.
 */
package com.raldera.nearby.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The coordinator passes itself to telecom.add as the event sink, so system answer, disconnect,
 * hold, mute and route changes return into the same lock-guarded state.
 */
internal class CallCoordinator(
    private val context: Context,
    private val localDeviceId: String,
    private val authorization: CallAuthorization,
    private val signalRouter: CallSignalRouter,
    private val media: CallMediaRouter,
    private val telecom: CallTelecomController,
    private val notifier: CallNotifier,
    private val alertPlayer: CallAlertPlayer,
    private val proximity: CallProximityController = NoOpCallProximityController,
    private val missedEvents: CallMissedEventSink = NoOpCallMissedEventSink,
    private val autoAnswerRangeTestEnabled: () -> Boolean = { false },
    private val clock: () -> Long = CallClock,
) : CallTelecomEventSink {
    // Key material for one call. The local ephemeral key is made when the call starts or rings,
    // and remotePublicKey is filled from the peer's Invite or Accept. Media keys can only be
    // derived once both are present.
    private data class ActiveCrypto(
        val callId: String,
        val localKey: CallEphemeralKey,
        val remotePublicKey: String? = null,
    )

    // SupervisorJob keeps one failed send or timer coroutine from cancelling the others. The
    // Default dispatcher keeps network sends and delays off the caller's thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Every read-modify-write of machine and the nullable fields below happens inside
    // synchronized(lock). Methods whose names end in Locked assume the caller already holds it.
    private val lock = CallLifecycleTransactions()
    private val machine = CallStateMachine(localDeviceId, clock)
    // Maps a call id to the token of its one live expiry job. Replacing or removing the token
    // disarms older jobs without cancelling them. It is a concurrent map because it is also
    // touched outside the lock, in onOutgoingAccepted and finishEndedCall.
    private val expiryTokens = ConcurrentHashMap<String, String>()
    private var crypto: ActiveCrypto? = null
    // Set to a call id once startMedia commits to starting media for it. A second startMedia for
    // the same call then returns early.
    private var mediaStartedForCall: String? = null
    // Incoming range-test call that should be answered automatically once telecom reports ready,
    // or by the readiness timeout.
    private var pendingAutoAnswerCallId: String? = null
    // Call id answered locally while telecom could not take the answer. onTelecomReady forwards
    // the answer to telecom and consumes it; on setup failure it is consumed without answering.
    private var telecomBypassCallId: String? = null

    private val mutableState = MutableStateFlow<CallSession?>(null)
    // Snapshot set only by publishLocked; null when no call is tracked. Public methods use
    // state.value for quick checks and re-check machine.session under the lock, because the
    // snapshot can be stale.
    val state: StateFlow<CallSession?> = mutableState.asStateFlow()

    // Fails fast on missing RECORD_AUDIO or an unknown peer, before touching the machine. A
    // non-Started result returns straight out of the synchronized block (a non-local return from
    // the inline lambda), leaving no key, service or telecom registration set up.
    fun startOutgoing(peerId: String): CallStartResult {
        if (!hasMicrophonePermission()) return CallStartResult.PermissionDenied
        val peer = authorization.peer(peerId) ?: return CallStartResult.MissingPeer
        val (start, session, localKey) = synchronized(lock) {
            val start = machine.beginOutgoing(peer)
            if (start !is CallStartResult.Started) return start
            val session = requireNotNull(machine.session)
            val localKey = CallCrypto.createEphemeralKey()
            crypto = ActiveCrypto(session.callId, localKey)
            OffgridCallService.keepAlive(context, session.callId)
            telecom.add(session, this)
            publishLocked()
            Triple(start, session, localKey)
        }
        // The ongoing notification is posted only if the same call is still current and not Ended.
        // Something running between the two lock sections, such as a telecom setup failure, may
        // already have ended it.
        synchronized(lock) {
            machine.session
                ?.takeIf { it.callId == session.callId && it.phase != CallPhase.Ended }
                ?.let { notifier.showOngoing(session) }
        }
        // Expiry is armed before the invite is sent. If nobody answers by session.expiresAt,
        // expiryCheck ends the call as Missed.
        scheduleExpiry(session)
        scope.launch {
            val signal = signal(
                session = session,
                kind = CallSignalKind.Invite,
                ephemeralPublicKey = localKey.encodedPublicKey,
                offeredCodecs = VoiceCodecRegistry.offeredNames,
            )
            // sendEverywhere returns the routes that took the invite. They are recorded only if
            // this call is still the machine's current session.
            val routes = signalRouter.sendEverywhere(signal)
            synchronized(lock) {
                if (machine.session?.callId == session.callId) {
                    machine.markRoutes(routes)
                    publishLocked()
                }
            }
            // With no route at all the peer cannot be reached, so the call ends as Unavailable
            // without sending a Hangup.
            if (routes.isEmpty()) endCall(session.callId, CallEndReason.Unavailable, notifyPeer = false)
        }
        return start
    }

    // Handles a signal whose authenticity the caller has already checked. peer may be null for an
    // unknown sender. The machine still reduces the signal, but ringing and missed-call handling
    // are skipped below.
    fun receiveVerifiedSignal(signal: CallSignal, route: CallRoute) {
        val peer = authorization.peer(signal.senderId)
        // The codec is chosen before locking. For an Invite the registry picks from the offer. For
        // an Accept, the peer's pick is kept only if it is a known codec that this device offered;
        // an Accept naming a codec outside offeredNames yields null.
        val selectedCodec = when (signal.kind) {
            CallSignalKind.Invite -> VoiceCodecRegistry.select(signal.offeredCodecs)?.name
            CallSignalKind.Accept -> signal.selectedCodec
                ?.takeIf { VoiceCodecRegistry.byName(it) != null && it in VoiceCodecRegistry.offeredNames }
            else -> null
        }
        val (reduction, endedSession) = synchronized(lock) {
            val reduction = machine.receiveVerified(signal, route, peer, selectedCodec)
            publishLocked()
            // For RemoteEnded or RecordMissed, the ended session is claimed only if it is still
            // the machine's current session and in phase Ended. Its per-call fields and the alert
            // are cleared here, under the same lock as the reduction.
            val ended = reduction.takeIf {
                it.action == CallReductionAction.RemoteEnded || it.action == CallReductionAction.RecordMissed
            }?.session?.takeIf { claimed ->
                machine.session?.callId == claimed.callId && claimed.phase == CallPhase.Ended
            }?.also { claimReducedTerminalResourcesLocked(it.callId) }
            reduction to ended
        }
        // Side effects run after the lock is released, because they start coroutines, post
        // notifications and call telecom.
        when (reduction.action) {
            CallReductionAction.RingIncoming -> if (peer != null) onIncomingRinging(reduction)
            CallReductionAction.OutgoingAccepted -> onOutgoingAccepted(reduction)
            CallReductionAction.SendBusy -> sendBusy(signal)
            CallReductionAction.RemoteEnded -> endedSession?.let {
                finishEndedSession(it, disconnectCause = DisconnectCause.REMOTE)
            }
            // Missed calls from unknown peers are not recorded or shown, and this branch does not
            // tear their session down.
            CallReductionAction.RecordMissed -> if (peer != null) {
                missedEvents.recordMissedCall(peer.deviceId, signal.callId, clock())
                notifier.showMissed(peer.deviceId, peer.displayName, signal.callId)
                endedSession?.let { finishEndedSession(it, disconnectCause = DisconnectCause.MISSED) }
            }
            CallReductionAction.InternetMediaSignal -> media.receiveInternetSignal(signal)
            CallReductionAction.None, CallReductionAction.Duplicate, CallReductionAction.Rejected -> Unit
        }
    }

    // User-facing answer. Without microphone permission, and outside range-test audio, it opens
    // CallActivity's answer entry point and returns; runCatching swallows a failure to launch it.
    fun answer(callId: String? = state.value?.callId) {
        val current = state.value
        if (!hasMicrophonePermission() && current?.rangeTestAudio != true) {
            callId?.let { runCatching { CallActivity.startAnswer(context, it) } }
            return
        }
        answerInternal(callId, routeThroughTelecom = true)
    }

    // telecomBypass marks the call as answered outside Core-Telecom, to be handed over once it is ready
    private fun answerInternal(
        callId: String?,
        routeThroughTelecom: Boolean,
        telecomBypass: Boolean = false,
    ): Boolean {
        // A cheap check runs against the published snapshot, then the same conditions are
        // re-checked on machine.session under the lock. It returns false and does nothing for a
        // wrong id, an outgoing call, a call no longer Ringing, or missing permission outside
        // range-test audio.
        val session = state.value ?: return false
        if (
            session.callId != callId ||
            session.direction != CallDirection.Incoming ||
            session.phase != CallPhase.Ringing ||
            (!hasMicrophonePermission() && !session.rangeTestAudio)
        ) return false
        val active = synchronized(lock) {
            val live = machine.session ?: return false
            if (
                live.callId != session.callId ||
                live.phase != CallPhase.Ringing ||
                (!hasMicrophonePermission() && !live.rangeTestAudio)
            ) return false
            if (pendingAutoAnswerCallId == session.callId) {
                pendingAutoAnswerCallId = null
            }
            // A bypassed answer records the id. A later telecom-routed answer of the same call
            // clears it, so onTelecomReady does not answer telecom a second time.
            if (telecomBypass) {
                telecomBypassCallId = session.callId
            } else if (routeThroughTelecom && telecomBypassCallId == session.callId) {
                telecomBypassCallId = null
            }
            // Removing the token disarms the ring timeout; the sleeping expiry job will find its
            // token gone and do nothing.
            expiryTokens.remove(session.callId)
            machine.beginConnecting()
            alertPlayer.stop()
            publishLocked()
            notifier.showOngoing(requireNotNull(machine.session))
            // The block yields the stored key material used for the Accept; a null crypto makes
            // the method return false.
            crypto
        } ?: return false
        // When the answer comes from a telecom callback (routeThroughTelecom false), telecom
        // already knows, so it is not told again.
        if (routeThroughTelecom) {
            telecom.answer(session.callId)
        }
        // The Accept carries the local ephemeral public key and the codec chosen when the Invite
        // was reduced. Media starts only after the send, and startMedia itself checks that the
        // remote key is present.
        scope.launch {
            val signal = signal(
                session = session,
                kind = CallSignalKind.Accept,
                ephemeralPublicKey = active.localKey.encodedPublicKey,
                selectedCodec = session.codec,
            )
            val routes = signalRouter.sendEverywhere(signal)
            synchronized(lock) {
                if (machine.session?.callId == session.callId) {
                    machine.markRoutes(routes)
                    publishLocked()
                }
            }
            startMedia(session.callId)
        }
        return true
    }

    // decline and hangup send their own Decline or Hangup signal from the snapshot taken here.
    // They pass notifyPeer = false, so finishEndedCall does not send a second Hangup.
    fun decline(callId: String? = state.value?.callId) {
        val session = state.value?.takeIf { it.callId == callId && it.phase != CallPhase.Ended } ?: return
        scope.launch {
            signalRouter.sendEverywhere(signal(session, CallSignalKind.Decline, reason = "declined"))
        }
        endCall(session.callId, CallEndReason.Declined, notifyPeer = false)
    }

    fun hangup(callId: String? = state.value?.callId) {
        val session = state.value?.takeIf { it.callId == callId && it.phase != CallPhase.Ended } ?: return
        scope.launch {
            signalRouter.sendEverywhere(signal(session, CallSignalKind.Hangup, reason = "hangup"))
        }
        endCall(session.callId, CallEndReason.LocalHangup, notifyPeer = false)
    }

    // Held calls stay muted in media whatever the user's choice. The choice is stored in the
    // machine and applied when the hold ends; see onSystemSetActive.
    fun setMuted(muted: Boolean) = synchronized(lock) {
        val session = machine.session?.takeIf { it.phase != CallPhase.Ended } ?: return@synchronized
        machine.setMuted(muted)
        publishLocked()
        media.setMuted(muted || session.phase == CallPhase.Held)
        machine.session?.let(notifier::showOngoing)
        Unit
    }

    fun setSpeaker(enabled: Boolean) {
        val session = state.value?.takeIf { it.phase != CallPhase.Ended } ?: return
        telecom.setSpeaker(session.callId, enabled)
    }

    // Ends the current call with that peer as SecurityRejected and sends a Hangup to the peer.
    fun onPeerAuthorizationRevoked(peerId: String) {
        val session = state.value?.takeIf { it.peerId == peerId && it.phase != CallPhase.Ended } ?: return
        endCall(session.callId, CallEndReason.SecurityRejected, notifyPeer = true)
    }

    // Only the three WebRTC signalling kinds are accepted, and require throws for any other kind.
    // They go over the Internet route only. It returns false if the call is not current or has
    // ended, otherwise it returns the send result.
    suspend fun sendInternetMediaSignal(callId: String?, kind: CallSignalKind, mediaPayload: String?): Boolean {
        require(kind in setOf(CallSignalKind.WebRtcOffer, CallSignalKind.WebRtcAnswer, CallSignalKind.IceCandidate))
        val session = state.value?.takeIf { it.callId == callId && it.phase != CallPhase.Ended } ?: return false
        return signalRouter.sendOn(CallRoute.Internet, signal(session, kind, mediaPayload = mediaPayload))
    }

    // Sends a MediaRefresh only while the call is Connecting, Active or Held. The lock is released
    // before the suspending send.
    suspend fun refreshInternetMediaAuthorization(callId: String?): Boolean {
        val session = synchronized(lock) {
            machine.session?.takeIf {
                it.callId == callId &&
                    it.phase in setOf(CallPhase.Connecting, CallPhase.Active, CallPhase.Held)
            }
        } ?: return false
        return signalRouter.sendOn(
            CallRoute.Internet,
            signal(session, CallSignalKind.MediaRefresh),
        )
    }

    // Answer from the system UI, passed on with routeThroughTelecom false because telecom started
    // it. If the answer fails because a range-test call was already answered through the bypass,
    // the bypass id is cleared so onTelecomReady does not answer telecom again.
    override suspend fun onSystemAnswer(callId: String) {
        val current = state.value?.takeIf { it.callId == callId }
        if (!hasMicrophonePermission() && current?.rangeTestAudio != true) {
            runCatching { CallActivity.startAnswer(context, callId) }
            return
        }
        if (!answerInternal(callId, routeThroughTelecom = false)) {
            synchronized(lock) {
                val session = machine.session
                if (
                    session?.callId == callId &&
                    session.rangeTestAudio &&
                    session.phase in setOf(CallPhase.Connecting, CallPhase.Active, CallPhase.Held) &&
                    telecomBypassCallId == callId
                ) {
                    telecomBypassCallId = null
                }
            }
        }
    }

    // Telecom has already disconnected, so endCall skips telecom.disconnect. The peer's Hangup
    // with reason system is awaited before local teardown.
    override suspend fun onSystemDisconnect(callId: String, cause: DisconnectCause) {
        val session = state.value?.takeIf { it.callId == callId && it.phase != CallPhase.Ended } ?: return
        signalRouter.sendEverywhere(signal(session, CallSignalKind.Hangup, reason = "system"))
        endCall(callId, CallEndReason.System, notifyPeer = false, disconnectTelecom = false)
    }

    // Leaving hold restores the user's stored mute choice in media.
    override suspend fun onSystemSetActive(callId: String) = synchronized(lock) {
        machine.session?.takeIf { it.callId == callId } ?: return@synchronized
        machine.setHeld(false)
        publishLocked()
        media.setMuted(machine.session?.muted == true)
    }

    // Going on hold mutes media directly, without calling machine.setMuted, and refreshes the
    // notification.
    override suspend fun onSystemSetInactive(callId: String) = synchronized(lock) {
        machine.session?.takeIf { it.callId == callId } ?: return@synchronized
        machine.setHeld(true)
        publishLocked()
        media.setMuted(true)
        machine.session?.let(notifier::showOngoing)
        Unit
    }

    // Records the route telecom reports, so the published session follows the system audio route.
    override fun onSystemAudioRouteChanged(callId: String, route: CallAudioRoute) = synchronized(lock) {
        machine.session?.takeIf {
            it.callId == callId && it.phase != CallPhase.Ended
        } ?: return@synchronized
        machine.setAudioRoute(route)
        publishLocked()
    }

    // The system (a headset or a watch) muted or unmuted the call; only a change is applied.
    override fun onTelecomMuteChanged(callId: String, muted: Boolean) {
        state.value?.takeIf { it.callId == callId && it.muted != muted } ?: return
        setMuted(muted)
    }

    // A failed Answer can leave the call connecting locally while telecom is not, so
    // endAfterTelecomAnswerFailure may end it. Failures of other operations are only logged.
    override fun onTelecomControlFailure(
        callId: String,
        operation: TelecomControlOperation,
        errorCode: Int,
    ) {
        Log.e(TAG, "Core-Telecom $operation failed for call $callId (error $errorCode)")
        if (operation == TelecomControlOperation.Answer) {
            endAfterTelecomAnswerFailure(callId)
        }
    }

    // Two steps. First, a pending range-test auto-answer of a still-ringing incoming call is
    // answered through telecom. Otherwise, if the call was already answered through the bypass
    // while telecom was not ready, the bypass is consumed under the lock and telecom is told to
    // answer, so the system catches up with local state.
    override fun onTelecomReady(callId: String) {
        val shouldAutoAnswer = synchronized(lock) {
            val session = machine.session
            pendingAutoAnswerCallId == callId &&
                session?.callId == callId &&
                session.direction == CallDirection.Incoming &&
                session.phase == CallPhase.Ringing &&
                session.rangeTestAudio
        }
        if (shouldAutoAnswer && answerInternal(callId, routeThroughTelecom = true)) {
            return
        }
        val shouldAccept = synchronized(lock) {
            val session = machine.session
            val bypassed = session?.callId == callId &&
                session.rangeTestAudio &&
                session.phase in setOf(
                    CallPhase.Connecting,
                    CallPhase.Active,
                    CallPhase.Held,
                ) &&
                telecomBypassCallId == callId
            if (bypassed) telecomBypassCallId = null
            bypassed
        }
        if (shouldAccept) {
            telecom.answer(callId)
        }
    }

    // Telecom will not own this call. For a pending range-test auto-answer, the call is answered
    // without telecom as a bypass. If the call is still Ringing afterwards, the in-app ring
    // fallback is shown and the method returns. Otherwise the session and any consumed bypass are
    // handed to CallLifecycleGuards, which decides whether the call must end with the peer told.
    override fun onTelecomSetupFailure(callId: String, error: Throwable) {
        Log.e(TAG, "Core-Telecom could not own call $callId", error)
        val pendingAutoAnswerFallback = synchronized(lock) {
            val session = machine.session
            session?.takeIf {
                pendingAutoAnswerCallId == callId &&
                    it.callId == callId &&
                    it.phase == CallPhase.Ringing &&
                    it.rangeTestAudio
            }
        }
        if (pendingAutoAnswerFallback != null) {
            answerInternal(callId, routeThroughTelecom = false, telecomBypass = true)
        }
        // A call that is still Ringing after the bypass answer means that answer did not take
        // effect, so the user is alerted instead.
        val fallback = synchronized(lock) {
            machine.session?.takeIf {
                pendingAutoAnswerFallback != null &&
                    it.callId == callId &&
                    it.phase == CallPhase.Ringing &&
                    it.rangeTestAudio
            }
        }
        if (fallback != null) {
            ringFallbackIfStillIncoming(fallback)
            return
        }
        val shouldEnd = synchronized(lock) {
            val bypassed = machine.session?.rangeTestAudio == true &&
                telecomBypassCallId == callId
            if (bypassed) telecomBypassCallId = null
            CallLifecycleGuards.shouldEndAfterTelecomSetupFailure(
                machine.session,
                callId,
                bypassed,
            )
        }
        if (shouldEnd) {
            endCall(callId, CallEndReason.System, notifyPeer = true)
        }
    }

    override fun onTelecomControlException(
        callId: String,
        operation: TelecomControlOperation,
        error: Throwable,
    ) {
        Log.e(TAG, "Core-Telecom $operation threw for call $callId", error)
        if (operation == TelecomControlOperation.Answer) {
            endAfterTelecomAnswerFailure(callId)
        }
    }

    // Runs after the machine reduced an Invite to ringing. An Invite without an ephemeral key is
    // ignored. If key generation fails, the call ends as SecurityRejected and the caller is told.
    private fun onIncomingRinging(reduction: CallReduction) {
        val session = reduction.session ?: return
        val signal = reduction.signal ?: return
        val remotePublicKey = signal.ephemeralPublicKey ?: return
        val keyResult = runCatching { CallCrypto.createEphemeralKey() }
        if (keyResult.isFailure) {
            endCall(session.callId, CallEndReason.SecurityRejected, notifyPeer = true)
            return
        }
        val localKey = keyResult.getOrThrow()
        // The session must still be this call and still Ringing. The non-local return otherwise
        // leaves no crypto, service or telecom registration behind.
        val currentSession = synchronized(lock) {
            val live = machine.session
            if (live?.callId != session.callId || live.phase != CallPhase.Ringing) return
            crypto = ActiveCrypto(session.callId, localKey, remotePublicKey)
            // With the range-test switch on, the call is marked for range-test audio and queued
            // for auto-answer once telecom is ready.
            if (autoAnswerRangeTestEnabled()) {
                machine.enableRangeTestAudio()
                pendingAutoAnswerCallId = session.callId
                publishLocked()
            }
            requireNotNull(machine.session).also {
                OffgridCallService.keepAlive(context, it.callId)
                telecom.add(it, this)
            }
        }
        // Normal calls ring at once. Range-test calls skip ringing and get a readiness timeout
        // instead, which rings only if auto-answer did not happen.
        if (!currentSession.rangeTestAudio) {
            ringFallbackIfStillIncoming(currentSession)
        }
        scheduleExpiry(currentSession)
        if (currentSession.rangeTestAudio) {
            scheduleAutoAnswerReadinessFallback(currentSession.callId)
        }
    }

    // Completes the caller side. It requires the call to be still Connecting and the stored key to
    // belong to it. It then stores the callee's public key, disarms expiry, marks telecom active
    // and starts media.
    private fun onOutgoingAccepted(reduction: CallReduction) {
        val session = reduction.session ?: return
        val signal = reduction.signal ?: return
        val remotePublicKey = signal.ephemeralPublicKey ?: return
        synchronized(lock) {
            val live = machine.session ?: return
            if (live.callId != session.callId || live.phase != CallPhase.Connecting) return
            val active = crypto ?: return
            if (active.callId != session.callId) return
            crypto = active.copy(remotePublicKey = remotePublicKey)
            machine.beginConnecting()
            publishLocked()
            notifier.showOngoing(requireNotNull(machine.session))
        }
        expiryTokens.remove(session.callId)
        telecom.setActive(session.callId)
        scope.launch { startMedia(session.callId) }
    }

    // Reached from both answerInternal and onOutgoingAccepted. Claiming mediaStartedForCall under
    // the lock lets only the first call proceed, and only once the remote public key is known.
    private suspend fun startMedia(callId: String) {
        val (session, active) = synchronized(lock) {
            val current = machine.session?.takeIf { CallLifecycleGuards.canStartMedia(it, callId) }
                ?: return
            if (mediaStartedForCall == callId) return
            val activeCrypto = crypto
                ?.takeIf { it.callId == callId && it.remotePublicKey != null }
                ?: return
            mediaStartedForCall = callId
            current to activeCrypto
        }
        // An unknown codec name, or none at all, ends the call as MediaFailure and tells the peer.
        val codec = session.codec?.let(VoiceCodecRegistry::byName)
        if (codec == null) {
            endCurrentCall(callId, CallEndReason.MediaFailure)
            return
        }
        // Derivation binds the call id and both device ids into the keys. Any exception ends the
        // call as SecurityRejected.
        val keys = runCatching {
            CallCrypto.deriveMediaKeys(
                localKey = active.localKey,
                remoteEncodedPublicKey = requireNotNull(active.remotePublicKey),
                callId = session.callId,
                localDeviceId = localDeviceId,
                remoteDeviceId = session.peerId,
            )
        }.getOrElse {
            endCurrentCall(callId, CallEndReason.SecurityRejected)
            return
        }
        // Key derivation ran without the lock, so the call may have ended meanwhile. If so, the
        // claim is released and nothing is started.
        val stillCurrent = synchronized(lock) {
            CallLifecycleGuards.canStartMedia(machine.session, callId) &&
                mediaStartedForCall == callId &&
                crypto?.callId == callId
        }
        if (!stillCurrent) {
            synchronized(lock) { if (mediaStartedForCall == callId) mediaStartedForCall = null }
            return
        }
        // media.start returns the route media actually uses, or null on failure. Readiness and
        // later failures come back through onMediaReady and onMediaFailure.
        val route = media.start(
            session = session,
            codec = codec,
            keys = keys,
            onReady = MediaReadyRoute(this),
            onFailure = MediaFailureRoute(this),
        )
        if (route == null) {
            endCurrentCall(callId, CallEndReason.MediaFailure)
            return
        }
        // If the call stopped being live while media was starting, the media just started is
        // stopped rather than attached to a stale session.
        val routeStillBelongs = synchronized(lock) {
            if (CallLifecycleGuards.isLiveMediaSession(machine.session, callId)) {
                machine.markRoutes(setOf(route))
                machine.markActive()
                publishLocked()
                machine.session?.let(notifier::showOngoing)
                true
            } else {
                false
            }
        }
        if (!routeStillBelongs) {
            media.stop(callId)
        }
    }

    // Media readiness makes the call Active and refreshes the ongoing notification. It is ignored
    // for other or ended calls.
    internal fun onMediaReady(callId: String?) = synchronized(lock) {
        machine.session?.takeIf {
            it.callId == callId && it.phase != CallPhase.Ended
        } ?: return@synchronized
        machine.markMediaReady()
        machine.markActive(true)
        publishLocked()
        machine.session?.let(notifier::showOngoing)
        Unit
    }

    internal fun onMediaFailure(callId: String?, error: Throwable) {
        Log.e(TAG, "Call media failed for $callId", error)
        endCurrentCall(callId, CallEndReason.MediaFailure)
    }
    // Ends the call only if it is still current and not Ended, and always tells the peer; it is
    // used for local media and key failures.
    private fun endCurrentCall(callId: String?, reason: CallEndReason) {
        val session = synchronized(lock) {
            machine.session?.takeIf {
                it.callId == callId && it.phase != CallPhase.Ended
            }
        } ?: return
        endCall(session.callId, reason, notifyPeer = true)
    }

    // Busy reply to an Invite for a different call. It is built from the invite, because signal()
    // needs a session and the current session belongs to another call.
    private fun sendBusy(invite: CallSignal) {
        val now = clock()
        val busy = CallSignal(
            signalId = UUID.randomUUID().toString(),
            callId = invite.callId,
            kind = CallSignalKind.Busy,
            senderId = localDeviceId,
            recipientId = invite.senderId,
            issuedAt = now,
            expiresAt = now + CALL_SIGNAL_LIFETIME_MILLIS,
            reason = "busy",
        )
        scope.launch { signalRouter.sendEverywhere(busy) }
    }

    // Arms the ring timeout only while the call is Dialing or Ringing. A fresh token replaces any
    // older one for this call id, so only the newest job can act.
    private fun scheduleExpiry(session: CallSession) {
        val (token, scheduled) = synchronized(lock) {
            val token = UUID.randomUUID().toString()
            val current = machine.session?.takeIf {
                it.callId == session.callId && it.phase in setOf(CallPhase.Dialing, CallPhase.Ringing)
            } ?: return
            expiryTokens[session.callId] = token
            token to current
        }
        scope.launch { expiryCheck(scheduled, token) }
    }

    private suspend fun expiryCheck(
        session: CallSession,
        token: String,
    ) {
        // Waits until the session's expiresAt, but at least 1 ms. For example, expiresAt 30 000 ms
        // after now gives a 30 s wait, and a time already past gives 1 ms.
        delay((session.expiresAt - clock()).coerceAtLeast(1L))
        // Only the expiry job that still owns the token may end the call.
        val ended = synchronized(lock) {
            if (!expiryTokens.remove(session.callId, token)) {
                return@synchronized null
            }
            // The call is ended as Missed only while it is still Dialing or Ringing; an answered
            // call is left alone.
            claimEndedCallLocked(
                callId = session.callId,
                reason = CallEndReason.Missed,
                requiredPhases = setOf(CallPhase.Dialing, CallPhase.Ringing),
            ) ?: return@synchronized null
        } ?: return
        finishEndedCall(
            ended = ended,
            reason = CallEndReason.Missed,
            notifyPeer = false,
            disconnectTelecom = true,
        )
        // Only the callee records and shows a missed call; either side sends a Missed signal to
        // the peer.
        if (ended.direction == CallDirection.Incoming) {
            missedEvents.recordMissedCall(ended.peerId, ended.callId, clock())
            notifier.showMissed(ended.peerId, ended.peerName, ended.callId)
        }
        scope.launch {
            signalRouter.sendEverywhere(signal(ended, CallSignalKind.Missed, reason = "missed"))
        }
    }

    // Gives telecom five seconds to report ready. If the auto-answer is still pending after that,
    // the call is answered without telecom and marked bypassed. If even that leaves it ringing,
    // normal ringing starts.
    private fun scheduleAutoAnswerReadinessFallback(callId: String) {
        scope.launch {
            delay(AUTO_ANSWER_TELECOM_READY_TIMEOUT_MILLIS)
            val expected = synchronized(lock) {
                machine.session?.takeIf {
                    pendingAutoAnswerCallId == callId &&
                        it.callId == callId &&
                        it.direction == CallDirection.Incoming &&
                        it.phase == CallPhase.Ringing &&
                        it.rangeTestAudio
                }
            } ?: return@launch
            answerInternal(
                callId = callId,
                routeThroughTelecom = false,
                telecomBypass = true,
            )
            synchronized(lock) {
                machine.session?.takeIf {
                    it.callId == expected.callId &&
                        it.direction == CallDirection.Incoming &&
                        it.phase == CallPhase.Ringing &&
                        it.rangeTestAudio
                }
            }?.let(::ringFallbackIfStillIncoming)
        }
    }

    // Posts the incoming notification and starts the alert under the lock, only while the same
    // call is still an incoming Ringing call. A false result from showIncoming is only logged; the
    // alert has already started.
    private fun ringFallbackIfStillIncoming(expected: CallSession) {
        val posted = synchronized(lock) {
            machine.session?.takeIf {
                it.callId == expected.callId &&
                    it.direction == CallDirection.Incoming &&
                    it.phase == CallPhase.Ringing
            } ?: return
            notifier.showIncoming(expected).also {
                alertPlayer.start()
            }
        }
        if (!posted) {
            Log.w(TAG, "Range-test fallback notification could not be posted for ${expected.peerId}")
        }
    }

    // Ends an incoming call that local code has already moved past Ringing when telecom fails to
    // answer it. The peer is sent a Hangup.
    private fun endAfterTelecomAnswerFailure(callId: String) {
        val shouldEnd = synchronized(lock) {
            val session = machine.session
            session?.callId == callId &&
                session.direction == CallDirection.Incoming &&
                session.phase in setOf(
                    CallPhase.Connecting,
                    CallPhase.Active,
                    CallPhase.Held,
                )
        }
        if (shouldEnd) {
            endCall(
                callId = callId,
                reason = CallEndReason.System,
                notifyPeer = true,
            )
        }
    }

    // The claim under the lock moves the machine to Ended and frees per-call fields; the slow
    // teardown then runs outside the lock. It returns early if callId is no longer the machine's
    // current session.
    private fun endCall(
        callId: String,
        reason: CallEndReason,
        notifyPeer: Boolean,
        disconnectTelecom: Boolean = true,
    ) {
        val ended = synchronized(lock) {
            claimEndedCallLocked(callId, reason)
        } ?: return
        finishEndedCall(ended, reason, notifyPeer, disconnectTelecom)
    }

    // Returns null if callId is not current or its phase is outside requiredPhases. A session
    // already Ended is returned as is, without a second machine.end.
    private fun claimEndedCallLocked(
        callId: String,
        reason: CallEndReason,
        requiredPhases: Set<CallPhase>? = null,
    ): CallSession? {
        val current = machine.session?.takeIf { it.callId == callId } ?: return null
        if (requiredPhases != null && current.phase !in requiredPhases) return null
        val ended = if (current.phase == CallPhase.Ended) {
            current
        } else {
            requireNotNull(machine.end(reason)).also {
                publishLocked()
            }
        }
        clearCallResourcesLocked(callId)
        alertPlayer.stop()
        return ended
    }

    // The end reason maps to a telecom DisconnectCause. For example, Declined gives REJECTED,
    // Missed or Expired give MISSED, and unlisted reasons such as LocalHangup give LOCAL. The
    // ended session stays published for two seconds before clearEnded removes it.
    private fun finishEndedCall(
        ended: CallSession,
        reason: CallEndReason,
        notifyPeer: Boolean,
        disconnectTelecom: Boolean,
    ) {
        expiryTokens.remove(ended.callId)
        media.stop(ended.callId)
        if (disconnectTelecom) {
            val disconnectCause = when (reason) {
                CallEndReason.Declined -> DisconnectCause.REJECTED
                CallEndReason.Busy -> DisconnectCause.BUSY
                CallEndReason.Missed, CallEndReason.Expired -> DisconnectCause.MISSED
                CallEndReason.RemoteHangup -> DisconnectCause.REMOTE
                else -> DisconnectCause.LOCAL
            }
            telecom.disconnect(ended.callId, disconnectCause)
        }
        notifier.cancel(ended.callId)
        OffgridCallService.release(context, ended.callId)
        if (notifyPeer) {
            // The peer's Hangup carries the end reason's enum name as its reason text.
            scope.launch {
                signalRouter.sendEverywhere(
                    signal(ended, CallSignalKind.Hangup, reason = reason.name),
                )
            }
        }
        scope.launch {
            delay(ENDED_STATE_VISIBLE_MILLIS)
            synchronized(lock) {
                machine.clearEnded(ended.callId)
                clearCallResourcesLocked(ended.callId)
                publishLocked()
            }
        }
    }

    // Teardown for calls the remote side ended. It uses the cause the caller chose and sends
    // nothing back to the peer.
    private fun finishEndedSession(
        ended: CallSession,
        disconnectCause: Int,
    ) {
        expiryTokens.remove(ended.callId)
        media.stop(ended.callId)
        telecom.disconnect(ended.callId, disconnectCause)
        notifier.cancel(ended.callId)
        OffgridCallService.release(context, ended.callId)
        scope.launch {
            delay(ENDED_STATE_VISIBLE_MILLIS)
            synchronized(lock) {
                machine.clearEnded(ended.callId)
                clearCallResourcesLocked(ended.callId)
                publishLocked()
            }
        }
    }

    // Used while reducing a remote end. It frees per-call fields and stops the alert but skips
    // machine.end, since the reduction already ended the session.
    private fun claimReducedTerminalResourcesLocked(callId: String) {
        clearCallResourcesLocked(callId)
        alertPlayer.stop()
    }

    // Clears only fields that belong to callId, so ending a stale call does not wipe the fields of
    // a newer one.
    private fun clearCallResourcesLocked(callId: String) {
        if (CallLifecycleGuards.resourceBelongsTo(crypto?.callId, callId)) crypto = null
        if (CallLifecycleGuards.resourceBelongsTo(mediaStartedForCall, callId)) {
            mediaStartedForCall = null
        }
        if (pendingAutoAnswerCallId == callId) pendingAutoAnswerCallId = null
        if (telecomBypassCallId == callId) telecomBypassCallId = null
    }

    // Every outgoing signal gets a new random id, goes from this device to the session's peer, and
    // expires CALL_SIGNAL_LIFETIME_MILLIS after issue.
    private fun signal(
        session: CallSession,
        kind: CallSignalKind,
        ephemeralPublicKey: String? = null,
        offeredCodecs: List<String> = emptyList(),
        selectedCodec: String? = null,
        reason: String? = null,
        mediaPayload: String? = null,
    ): CallSignal {
        val now = clock()
        return CallSignal(
            signalId = UUID.randomUUID().toString(),
            callId = session.callId,
            kind = kind,
            senderId = localDeviceId,
            recipientId = session.peerId,
            issuedAt = now,
            expiresAt = now + CALL_SIGNAL_LIFETIME_MILLIS,
            ephemeralPublicKey = ephemeralPublicKey,
            offeredCodecs = offeredCodecs,
            selectedCodec = selectedCodec,
            reason = reason,
            mediaPayload = mediaPayload,
        )
    }

    private fun hasMicrophonePermission(): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED

    // Called under the lock after each machine change, so the state flow and proximity controller
    // see sessions in the same order as the machine.
    private fun publishLocked() {
        val session = machine.session
        mutableState.value = session
        proximity.update(session)
    }

    private companion object {
        private const val TAG = "OffgridCall"
        /**
         * How long telecom has to report ready before a range-test auto-answer goes ahead without
         * it.
         */
        private const val AUTO_ANSWER_TELECOM_READY_TIMEOUT_MILLIS = 5_000L
        private const val ENDED_STATE_VISIBLE_MILLIS = 2_000L
    }
}
