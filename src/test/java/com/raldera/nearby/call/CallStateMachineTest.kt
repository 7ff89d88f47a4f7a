/*
 * Drives CallStateMachine directly, with a clock the tests move by assigning `now`. The signal
 * helper builds signals addressed to "peer-a" from Bea, expiring CALL_SIGNAL_LIFETIME_MILLIS after
 * they are issued. It attaches a key only to Invite and Accept, offered codecs only to Invite and
 * a selected codec only to Accept. Each test feeds signals through receiveVerified with a route,
 * the sender's peer record and, where needed, a codec name. It then checks the returned action and
 * the machine's session across outgoing, incoming, decline, expiry, missed and hang-up cases.
 */
package com.raldera.nearby.call

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallStateMachineTest {
    /**
     * The clock is mutable and read by the machine through the lambda, so adding to it moves time
     * forward for the next call.
     */
    private var now = 1_000_000L
    private val friend = CallPeer("peer-b", "Bea", isFriend = true, isBlocked = false)
    /**
     * "peer-a" is the local id, matching the recipientId on every built signal.
     */
    private val machine = CallStateMachine("peer-a") { now }

    /**
     * Each call gets a fresh random signalId, so two signals for the same call are distinct
     * signals. The defaults are issued now and sent by Bea.
     */
    private fun signal(
        kind: CallSignalKind,
        callId: String,
        issuedAt: Long = now,
        sender: String = friend.deviceId,
    ) = CallSignal(
        signalId = UUID.randomUUID().toString(),
        callId = callId,
        kind = kind,
        senderId = sender,
        recipientId = "peer-a",
        issuedAt = issuedAt,
        expiresAt = issuedAt + CALL_SIGNAL_LIFETIME_MILLIS,
        ephemeralPublicKey = if (kind == CallSignalKind.Invite || kind == CallSignalKind.Accept) "key" else null,
        offeredCodecs = if (kind == CallSignalKind.Invite) VoiceCodecRegistry.offeredNames else emptyList(),
        selectedCodec = if (kind == CallSignalKind.Accept) ImaAdpcmVoiceCodec.name else null,
    )

    @Test
    fun outgoingCallIsAcceptedThenConnected() {
        val start = machine.beginOutgoing(friend) as CallStartResult.Started
        assertEquals(CallPhase.Dialing, machine.session?.phase)
        // A second outgoing call while one is dialing returns Busy and leaves the first session in
        // place.
        assertEquals(CallStartResult.Busy, machine.beginOutgoing(friend))

        // The trailing codec name becomes the session's codec once the accept is applied.
        val accepted = machine.receiveVerified(signal(CallSignalKind.Accept, start.callId), CallRoute.Nearby, friend, ImaAdpcmVoiceCodec.name)
        assertEquals(CallReductionAction.OutgoingAccepted, accepted.action)
        assertEquals(CallPhase.Connecting, accepted.session?.phase)
        assertEquals(ImaAdpcmVoiceCodec.name, accepted.session?.codec)
        assertEquals(setOf(CallRoute.Nearby), accepted.session?.routes)

        // Moving the clock 500 ms to 1_000_500 shows that connectedAt is stamped when markActive
        // runs, not at dialing.
        now += 500
        assertEquals(CallPhase.Active, machine.markActive()?.phase)
        assertEquals(now, machine.session?.connectedAt)
    }

    @Test
    fun strangersAndBlockedPeersCannotCall() {
        // A peer that is not a friend gets NotFriends. A blocked peer (still a friend) gets
        // Blocked.
        assertEquals(CallStartResult.NotFriends, machine.beginOutgoing(friend.copy(isFriend = false)))
        assertEquals(CallStartResult.Blocked, machine.beginOutgoing(friend.copy(isBlocked = true)))
        val invite = signal(CallSignalKind.Invite, UUID.randomUUID().toString())
        // An invite from a blocked peer is rejected without creating any session.
        val blocked = machine.receiveVerified(invite, CallRoute.Nearby, friend.copy(isBlocked = true), "pcm16-16k")
        assertEquals(CallReductionAction.Rejected, blocked.action)
        assertNull(machine.session)
    }

    @Test
    fun incomingCallRingsIsAnsweredAndKeepsOthersBusy() {
        val callId = UUID.randomUUID().toString()
        val invite = signal(CallSignalKind.Invite, callId)
        val ringing = machine.receiveVerified(invite, CallRoute.Nearby, friend, ImaAdpcmVoiceCodec.name)
        assertEquals(CallReductionAction.RingIncoming, ringing.action)
        assertEquals(CallPhase.Ringing, ringing.session?.phase)
        assertEquals(CallDirection.Incoming, ringing.session?.direction)

        // The same invite again is a duplicate; the same call over the relay only adds the route.
        assertEquals(CallReductionAction.Duplicate, machine.receiveVerified(invite, CallRoute.Nearby, friend, "x").action)
        // A new signal for the same callId on another route is not a duplicate. It adds Internet
        // to the routes of the same session.
        machine.receiveVerified(signal(CallSignalKind.Invite, callId), CallRoute.Internet, friend, ImaAdpcmVoiceCodec.name)
        assertEquals(setOf(CallRoute.Nearby, CallRoute.Internet), machine.session?.routes)

        val other = signal(CallSignalKind.Invite, UUID.randomUUID().toString())
        // An invite for a different call while one is ringing gets SendBusy and leaves the current
        // session unchanged.
        assertEquals(CallReductionAction.SendBusy, machine.receiveVerified(other, CallRoute.Nearby, friend, "pcm16-16k").action)
        assertEquals(callId, machine.session?.callId)

        // Answering moves the ringing call on to Connecting.
        assertEquals(CallPhase.Connecting, machine.beginConnecting()?.phase)
    }

    @Test
    fun declineEndsTheOutgoingCall() {
        val start = machine.beginOutgoing(friend) as CallStartResult.Started
        // The decline arrives on the Internet route even though the call was placed without naming
        // one, and it still ends the call.
        val declined = machine.receiveVerified(signal(CallSignalKind.Decline, start.callId), CallRoute.Internet, friend)
        assertEquals(CallReductionAction.RemoteEnded, declined.action)
        assertEquals(CallPhase.Ended, declined.session?.phase)
        assertEquals(CallEndReason.Declined, declined.session?.endReason)
        // An ended call never blocks the next one.
        assertEquals(CallStartResult.Started::class, machine.beginOutgoing(friend)::class)
    }

    @Test
    fun expiredSignalsAreRefusedAndMissedEndsTheRinging() {
        // The invite was issued 50 000 ms before now, and the test expects it to be refused as
        // expired.
        val stale = signal(CallSignalKind.Invite, UUID.randomUUID().toString(), issuedAt = now - 50_000)
        assertEquals(CallReductionAction.Rejected, machine.receiveVerified(stale, CallRoute.Nearby, friend, "pcm16-16k").action)

        val callId = UUID.randomUUID().toString()
        machine.receiveVerified(signal(CallSignalKind.Invite, callId), CallRoute.Nearby, friend, "pcm16-16k")
        // A Missed signal for the ringing call ends it with reason Missed and returns
        // RecordMissed.
        val missed = machine.receiveVerified(signal(CallSignalKind.Missed, callId), CallRoute.Nearby, friend)
        assertEquals(CallReductionAction.RecordMissed, missed.action)
        assertEquals(CallEndReason.Missed, machine.session?.endReason)
    }

    @Test
    fun remoteHangupEndsTheCallAndALateInviteDoesNotRingAgain() {
        val callId = UUID.randomUUID().toString()
        val invite = signal(CallSignalKind.Invite, callId)
        machine.receiveVerified(invite, CallRoute.Nearby, friend, "pcm16-16k")
        machine.beginConnecting()
        // The call is taken through Connecting to Active first, so the hang-up is tested on a live
        // call.
        machine.markActive()

        val hangup = machine.receiveVerified(signal(CallSignalKind.Hangup, callId), CallRoute.Nearby, friend)
        assertEquals(CallReductionAction.RemoteEnded, hangup.action)
        assertEquals(CallEndReason.RemoteHangup, hangup.session?.endReason)

        machine.clearEnded(callId)
        assertNull(machine.session)
        // After clearEnded the session is gone, yet a new invite with the same callId is still
        // rejected. The machine therefore remembers ended call ids past clearing.
        val retransmitted = machine.receiveVerified(signal(CallSignalKind.Invite, callId), CallRoute.Internet, friend, "pcm16-16k")
        assertEquals(CallReductionAction.Rejected, retransmitted.action)
        assertNull(machine.session)
    }
}
