/*
 * Runs whole call flows between in-process coordinators and polls their state until each expected
 * step appears. Three sides exist. Alice and Bob are linked both ways, and Carol auto-answers as a
 * range-test callee and is linked only toward Alice. The tests cover ring, full-screen
 * notification, answer, two-way media, mute, speaker and hang-up, then a declined call, then Carol
 * answering by herself. Permissions are granted and links are made in init, which runs after the
 * three Side fields are built.
 */
package com.raldera.nearby.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.raldera.nearby.backend.DiagnosticsManager
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Two coordinators in one process, wired as the runtime wires them: signals go through each side's
 * CallSignalRouter (as JSON, like the transports), media through a Nearby stream loop, device audio
 * is the range-test tone, and Core-Telecom is the test host in TelecomCallsShadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [TelecomCallsShadow::class])
class CallFlowTest {
    /**
     * The tone is read once from the raw resource and shared by every side's voice IO.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val diagnostics = DiagnosticsManager(app)
    private val tone = app.resources.openRawResource(com.raldera.nearby.R.raw.range_test_loop).use { it.readBytes() }

    /**
     * Side is inner so that it can use the shared app, diagnostics and tone. It bundles one
     * coordinator with its media engine and signal router.
     */
    private inner class Side(val id: String, rangeTest: Boolean = false) {
        /**
         * Set only by linkTo, so reading it before any link throws. A later link overwrites it
         * with the newest peer.
         */
        lateinit var other: Side
        /**
         * Each voice IO this engine builds plays the tone bytes as its device audio.
         */
        val engine = NearbyCallMediaEngine({ AndroidVoiceIo(tone) })
        val signals = CallSignalRouter()
        val coordinator = CallCoordinator(
            context = app,
            localDeviceId = id,
            authorization = object : CallAuthorization {
                // Every peer counts as an unblocked friend whose display name is its id in upper
                // case. That is why Bob sees "ALICE".
                override fun peer(peerId: String) = CallPeer(peerId, peerId.uppercase(), isFriend = true, isBlocked = false)
            },
            signalRouter = signals,
            media = CallMediaRouter(engine),
            telecom = CallTelecomController(app),
            notifier = CallNotifier(app, diagnostics),
            alertPlayer = CallAlertPlayer(app, diagnostics),
            autoAnswerRangeTestEnabled = { rangeTest },
        )

        /**
         * Links one direction only: this side's signals and media go to the peer. Both sides must
         * call it for a two-way call.
         */
        fun linkTo(peer: Side) {
            other = peer
            signals.attach(object : CallSignalPath {
                override val route = CallRoute.Nearby
                override suspend fun send(signal: CallSignal): Boolean {
                    // Each signal goes through the JSON codec both ways, as on a real transport.
                    // It is then handed to the peer's coordinator directly inside this suspend
                    // call, and delivery always reports true.
                    val wire = CallSignalCodec.encode(signal).toString()
                    peer.coordinator.receiveVerifiedSignal(CallSignalCodec.decode(org.json.JSONObject(wire)), route)
                    return true
                }
            })
            engine.attachTransport(object : DirectCallStreamTransport {
                // The only direct link is to the peer this side was linked to.
                override fun hasDirectLink(peerId: String) = peerId == peer.id
                override fun sendCallStream(peerId: String, callId: String, stream: InputStream): CallStreamHandle {
                    // The outgoing stream is given straight to the peer engine as an authenticated
                    // stream from this side's id, always with payload id 1.
                    peer.engine.receiveAuthenticatedStream(id, 1L, stream)
                    return object : CallStreamHandle {
                        override val payloadId = 1L
                        override fun close() = stream.close()
                    }
                }
            })
        }

        /**
         * The session is null whenever the coordinator holds no call.
         */
        val session get() = coordinator.state.value
    }

    private val alice = Side("alice")
    private val bob = Side("bob")
    private val carol = Side("carol", rangeTest = true)

    init {
        // Audio recording and self-managed calls both need these permissions, and they are granted
        // before any call starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS)
        alice.linkTo(bob)
        bob.linkTo(alice)
        // Carol is linked only toward Alice. Alice links to Carol inside the range test itself.
        carol.linkTo(alice)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to 30 s. On timeout, the failure message dumps all three
        // sessions.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "Timed out waiting for $what: ${alice.session} / ${bob.session} / ${carol.session}"
            }
            Thread.sleep(20)
        }
    }

    @Test
    fun placedCallRingsIsAnsweredCarriesAudioAndHangsUp() {
        // The cast throws if the call was not started, so a refused start fails the test at once.
        val started = alice.coordinator.startOutgoing("bob") as CallStartResult.Started
        // Dialing is checked without waiting, so startOutgoing is expected to set it
        // synchronously.
        assertEquals(CallPhase.Dialing, alice.session?.phase)
        waitFor("ringing") { bob.session?.phase == CallPhase.Ringing }
        assertEquals(started.callId, bob.session?.callId)
        assertEquals("ALICE", bob.session?.peerName)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A notification that carries a full-screen intent is taken as the incoming-call alert.
        waitFor("incoming call notification") { notifications.allNotifications.any { it.fullScreenIntent != null } }

        bob.coordinator.answer(started.callId)
        waitFor("audio both ways") {
            alice.session?.let { it.phase == CallPhase.Active && it.mediaReady } == true &&
                bob.session?.let { it.phase == CallPhase.Active && it.mediaReady } == true
        }
        assertEquals(ImaAdpcmVoiceCodec.name, alice.session?.codec)
        // Only a Nearby signal path was attached, so Nearby is the only route the session can
        // record.
        assertEquals(setOf(CallRoute.Nearby), bob.session?.routes)

        alice.coordinator.setMuted(true)
        // Mute is set synchronously. The speaker change below is waited for because it goes
        // through the telecom endpoint request, which the shadow reports on its executor.
        assertTrue(alice.session!!.muted)
        bob.coordinator.setSpeaker(true)
        waitFor("speaker route") { bob.session?.audioRoute == CallAudioRoute.Speaker && bob.session?.speaker == true }

        alice.coordinator.hangup(started.callId)
        // The local end reason is set before the call returns. Bob's RemoteHangup arrives through
        // the signal path.
        assertEquals(CallEndReason.LocalHangup, alice.session?.endReason)
        waitFor("remote hang-up") { bob.session?.endReason == CallEndReason.RemoteHangup }
        // Ended sessions are expected to be dropped on both sides after the end reason is seen.
        waitFor("cleared") { alice.session == null && bob.session == null }
    }

    @Test
    fun declinedCallEndsOnBothSides() {
        val started = alice.coordinator.startOutgoing("bob") as CallStartResult.Started
        waitFor("ringing") { bob.session?.phase == CallPhase.Ringing }
        bob.coordinator.decline(started.callId)
        assertEquals(CallEndReason.Declined, bob.session?.endReason)
        waitFor("declined") { alice.session?.endReason == CallEndReason.Declined }
    }

    @Test
    fun rangeTestCalleeAnswersByItselfWithTheLoop() {
        // Alice's signals and media now also go toward Carol, so the invite can reach her.
        alice.linkTo(carol)
        val started = alice.coordinator.startOutgoing("carol") as CallStartResult.Started
        waitFor("loop audio both ways") {
            alice.session?.mediaReady == true && carol.session?.mediaReady == true
        }
        // Only Carol, the range-test side, is expected to report range-test audio.
        assertTrue(carol.session!!.rangeTestAudio)
        assertEquals(started.callId, carol.session?.callId)
        carol.coordinator.hangup(started.callId)
        waitFor("remote hang-up") { alice.session?.endReason == CallEndReason.RemoteHangup }
    }
}
