/*
 * Holds at most one call session for the local device and turns verified incoming signals into an
 * updated session plus an action for the caller to carry out. Outgoing calls start in
 * beginOutgoing and incoming calls start from an Invite in receiveVerified. Later local steps such
 * as beginConnecting, markActive, setHeld and end move the phase forward, and each returns the
 * session unchanged when its phase does not allow the step. Two bounded, insertion-ordered maps
 * persist across calls: one drops replayed signal ids and the other refuses Invites for calls that
 * recently ended. Both are pruned by expiry at the start of every receiveVerified.
 */
package com.raldera.nearby.call

import java.util.UUID

internal class CallStateMachine(
    private val localDeviceId: String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    var session: CallSession? = null
        private set

    /**
     * Maps each signal id to its expiry. Insertion order means the oldest entries are dropped
     * first once MAX_SEEN_SIGNALS is exceeded.
     */
    private val seenSignals = LinkedHashMap<String, Long>()
    /**
     * An entry means that sender's call was ended, either by a terminal signal or by end(), so a
     * new Invite for it is rejected until the entry is pruned.
     */
    private val terminalSignals = LinkedHashMap<TerminalSignalKey, Long>()

    fun beginOutgoing(peer: CallPeer, callId: String = UUID.randomUUID().toString()): CallStartResult {
        if (peer.isBlocked) return CallStartResult.Blocked
        if (!peer.isFriend) return CallStartResult.NotFriends
        // An ended session that clearEnded never removed does not block a new call; it is simply
        // replaced.
        if (session != null && session?.phase != CallPhase.Ended) return CallStartResult.Busy
        val now = clock()
        session = CallSession(
            callId = callId,
            peerId = peer.deviceId,
            peerName = peer.displayName,
            direction = CallDirection.Outgoing,
            phase = CallPhase.Dialing,
            createdAt = now,
            // Outgoing invites stay valid for 40 seconds.
            expiresAt = now + CALL_SIGNAL_LIFETIME_MILLIS,
        )
        return CallStartResult.Started(callId)
    }

    fun receiveVerified(
        signal: CallSignal,
        route: CallRoute,
        peer: CallPeer?,
        selectedCodec: String? = null,
    ): CallReduction {
        val now = clock()
        pruneSeen(now)
        pruneTerminalSignals(now)
        // The id is recorded before any other check, so a signal that is later rejected still
        // counts as seen, and a resend with the same id returns Duplicate instead of being
        // evaluated again.
        if (seenSignals.putIfAbsent(signal.signalId, signal.expiresAt) != null) {
            return CallReduction(CallReductionAction.Duplicate, session, signal)
        }
        // A null peer fails the sender comparison, so the later peer accesses are only reached
        // with a peer whose deviceId equals the sender.
        if (signal.recipientId != localDeviceId || signal.senderId != peer?.deviceId || peer.isBlocked || !peer.isFriend) {
            return CallReduction(CallReductionAction.Rejected, session, signal)
        }
        // Reject expired signals and signals issued more than 15 seconds in the future.
        if (signal.expiresAt < now || signal.issuedAt > now + CALL_MAX_CLOCK_SKEW_MILLIS) {
            return CallReduction(CallReductionAction.Rejected, session, signal)
        }
        val terminalKey = TerminalSignalKey(signal.senderId, signal.callId)
        // Only Invites are checked here. Other kinds for an ended call reach the when and fail
        // matchesCurrent because that session is Ended or gone.
        if (signal.kind == CallSignalKind.Invite && terminalSignals.containsKey(terminalKey)) {
            return CallReduction(CallReductionAction.Rejected, session, signal)
        }
        // Terminal kinds are remembered even when the when below rejects them, so a Hangup for an
        // unknown call still blocks a later Invite with that call id from that sender.
        if (signal.kind in TERMINAL_SIGNAL_KINDS) {
            rememberTerminal(terminalKey, signal.expiresAt)
        }
        val current = session
        return when (signal.kind) {
            CallSignalKind.Invite -> {
                if (selectedCodec == null) return CallReduction(CallReductionAction.Rejected, current, signal)
                if (current != null && current.phase != CallPhase.Ended) {
                    // If the same call arrives by another route, the route is merged into the
                    // session instead of ringing twice. Any other call while one is in progress
                    // tells the caller to answer Busy.
                    if (current.callId == signal.callId && current.peerId == signal.senderId) {
                        session = current.copy(routes = current.routes + route)
                        CallReduction(CallReductionAction.Duplicate, session, signal)
                    } else {
                        CallReduction(CallReductionAction.SendBusy, current, signal)
                    }
                } else {
                    // The incoming session takes its times from the signal, so createdAt is the
                    // sender's issuedAt, whereas beginOutgoing uses the local clock.
                    session = CallSession(
                        callId = signal.callId,
                        peerId = peer.deviceId,
                        peerName = peer.displayName,
                        direction = CallDirection.Incoming,
                        phase = CallPhase.Ringing,
                        createdAt = signal.issuedAt,
                        expiresAt = signal.expiresAt,
                        routes = setOf(route),
                        codec = selectedCodec,
                    )
                    CallReduction(CallReductionAction.RingIncoming, session, signal)
                }
            }
            CallSignalKind.Accept -> {
                // Accept applies only to our own outgoing call with this id and peer while it is
                // Dialing or Connecting. A repeated Accept in Connecting re-applies the codec and
                // adds the route.
                if (current?.callId != signal.callId ||
                    current.peerId != signal.senderId ||
                    current.direction != CallDirection.Outgoing ||
                    current.phase !in setOf(CallPhase.Dialing, CallPhase.Connecting) ||
                    selectedCodec == null
                ) {
                    return CallReduction(CallReductionAction.Rejected, current, signal)
                }
                session = current.copy(phase = CallPhase.Connecting, routes = current.routes + route, codec = selectedCodec)
                CallReduction(CallReductionAction.OutgoingAccepted, session, signal)
            }
            CallSignalKind.Decline,
            CallSignalKind.Busy,
            -> if (matchesCurrent(signal)) {
                // The non-null assertion holds because matchesCurrent returns true only when a
                // session exists.
                session = current!!.copy(
                    phase = CallPhase.Ended,
                    endedAt = now,
                    endReason = if (signal.kind == CallSignalKind.Decline) CallEndReason.Declined else CallEndReason.Busy,
                    routes = current.routes + route,
                )
                CallReduction(CallReductionAction.RemoteEnded, session, signal)
            } else CallReduction(CallReductionAction.Rejected, current, signal)
            CallSignalKind.Hangup -> if (matchesCurrent(signal)) {
                session = current!!.copy(phase = CallPhase.Ended, endedAt = now, endReason = CallEndReason.RemoteHangup, routes = current.routes + route)
                CallReduction(CallReductionAction.RemoteEnded, session, signal)
            } else CallReduction(CallReductionAction.Rejected, current, signal)
            // Missed ends only an incoming call that is still ringing. Once the call has been
            // answered, a Missed signal is rejected.
            CallSignalKind.Missed -> if (matchesCurrent(signal) && current?.direction == CallDirection.Incoming && current.phase == CallPhase.Ringing) {
                session = current.copy(phase = CallPhase.Ended, endedAt = now, endReason = CallEndReason.Missed, routes = current.routes + route)
                CallReduction(CallReductionAction.RecordMissed, session, signal)
            } else CallReduction(CallReductionAction.Rejected, current, signal)
            // The Internet route is added only when the refresh itself arrived over Internet
            // during Connecting, Active or Held. The action is None because the session update is
            // the whole effect.
            CallSignalKind.MediaRefresh -> if (route == CallRoute.Internet && matchesCurrent(signal) && current?.phase in setOf(CallPhase.Connecting, CallPhase.Active, CallPhase.Held)) {
                session = current!!.copy(routes = current.routes + CallRoute.Internet)
                CallReduction(CallReductionAction.None, session, signal)
            } else CallReduction(CallReductionAction.Rejected, current, signal)
            // WebRTC signalling leaves the session unchanged and is passed back as
            // InternetMediaSignal, but only when it arrives over Internet for the current,
            // non-ended call.
            CallSignalKind.WebRtcOffer,
            CallSignalKind.WebRtcAnswer,
            CallSignalKind.IceCandidate,
            -> if (route == CallRoute.Internet && matchesCurrent(signal)) {
                CallReduction(CallReductionAction.InternetMediaSignal, current, signal)
            } else CallReduction(CallReductionAction.Rejected, current, signal)
        }
    }

    fun markRoutes(routes: Set<CallRoute>) {
        // Does nothing when there is no session. Routes are only ever added, never removed.
        session = session?.copy(routes = session!!.routes + routes)
    }

    fun beginConnecting(): CallSession? {
        val current = session ?: return null
        // Only Ringing moves to Connecting. Any other phase is returned as is, so calling this
        // again changes nothing.
        if (current.phase != CallPhase.Ringing) return current
        session = current.copy(phase = CallPhase.Connecting)
        return session
    }

    fun enableRangeTestAudio(): CallSession? {
        val current = session ?: return null
        // Range-test audio can be set only on an incoming call that is still ringing. Other states
        // are returned unchanged.
        if (current.direction != CallDirection.Incoming || current.phase != CallPhase.Ringing) return current
        return current.copy(rangeTestAudio = true).also { session = it }
    }

    fun markActive(mediaReady: Boolean = false): CallSession? {
        val current = session ?: return null
        if (current.phase !in setOf(CallPhase.Connecting, CallPhase.Held, CallPhase.Active)) return current
        // connectedAt is set on the first activation only, so resuming from Held keeps the
        // original connect time. mediaReady can switch on here but never back off.
        session = current.copy(
            phase = CallPhase.Active,
            connectedAt = current.connectedAt ?: clock(),
            mediaReady = current.mediaReady || mediaReady,
        )
        return session
    }

    fun markMediaReady(): CallSession? {
        val current = session ?: return null
        if (current.phase !in setOf(CallPhase.Connecting, CallPhase.Active, CallPhase.Held)) return current
        session = current.copy(mediaReady = true)
        return session
    }

    fun setHeld(held: Boolean): CallSession? {
        val current = session ?: return null
        // Toggles only between Active and Held. In Ringing, Dialing, Connecting or Ended the
        // request is ignored.
        if (current.phase !in setOf(CallPhase.Active, CallPhase.Held)) return current
        session = current.copy(phase = if (held) CallPhase.Held else CallPhase.Active)
        return session
    }

    fun setMuted(muted: Boolean): CallSession? {
        session = session?.copy(muted = muted)
        return session
    }

    fun setSpeaker(speaker: Boolean): CallSession? {
        session = session?.copy(speaker = speaker)
        return session
    }

    fun setAudioRoute(route: CallAudioRoute): CallSession? {
        val current = session ?: return null
        // The speaker flag follows the route: Speaker sets it, Unknown keeps the previous value,
        // and any other route clears it.
        session = current.copy(
            speaker = when (route) {
                CallAudioRoute.Speaker -> true
                CallAudioRoute.Unknown -> current.speaker
                else -> false
            },
            audioRoute = route,
        )
        return session
    }

    fun end(reason: CallEndReason): CallSession? {
        val current = session ?: return null
        // Ending twice returns the ended session without changing endedAt or endReason.
        if (current.phase == CallPhase.Ended) return current
        val now = clock()
        // Block re-invites for this call for the next 40 seconds.
        rememberTerminal(TerminalSignalKey(current.peerId, current.callId), now + CALL_SIGNAL_LIFETIME_MILLIS)
        session = current.copy(phase = CallPhase.Ended, endedAt = now, endReason = reason)
        return session
    }

    fun clearEnded(callId: String) {
        // Only an ended session with the matching id is cleared, so clearing an old call cannot
        // drop a newer one.
        if (session?.callId == callId && session?.phase == CallPhase.Ended) session = null
    }

    private fun matchesCurrent(signal: CallSignal): Boolean {
        val current = session ?: return false
        // Returns false when there is no session, when the call id or peer differs, or when the
        // session has ended.
        return current.callId == signal.callId && current.peerId == signal.senderId && current.phase != CallPhase.Ended
    }

    private fun pruneSeen(now: Long) {
        // Entries outlive their expiry by the clock-skew allowance. For example, a signal expiring
        // at 1000 stays until now exceeds 1000 plus that allowance. After that, the map is trimmed
        // from its oldest insertion down to MAX_SEEN_SIGNALS.
        seenSignals.entries.removeAll { (_, expiry) -> expiry + CALL_MAX_CLOCK_SKEW_MILLIS < now }
        while (seenSignals.size > MAX_SEEN_SIGNALS) seenSignals.remove(seenSignals.keys.first())
    }

    private fun pruneTerminalSignals(now: Long) {
        terminalSignals.entries.removeAll { (_, expiry) -> expiry + CALL_MAX_CLOCK_SKEW_MILLIS < now }
    }

    private fun rememberTerminal(key: TerminalSignalKey, expiresAt: Long) {
        terminalSignals[key] = expiresAt
        // Trimming removes the oldest insertions first. Reassigning an existing key updates its
        // expiry but keeps its original position in the LinkedHashMap order.
        while (terminalSignals.size > MAX_TERMINAL_SIGNALS) terminalSignals.remove(terminalSignals.keys.first())
    }

    /**
     * Pairing the sender with the call id means the same call id from a different peer is tracked
     * separately.
     */
    private data class TerminalSignalKey(val senderId: String, val callId: String)

    private companion object {
        const val MAX_SEEN_SIGNALS = 256
        const val MAX_TERMINAL_SIGNALS = 256
        /**
         * Kinds that end a call, so receiveVerified records them in terminalSignals.
         */
        val TERMINAL_SIGNAL_KINDS = setOf(
            CallSignalKind.Decline,
            CallSignalKind.Busy,
            CallSignalKind.Hangup,
            CallSignalKind.Missed,
        )
    }
}
