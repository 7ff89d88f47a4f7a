package com.raldera.nearby.call

import com.raldera.nearby.backend.PhoneHarness
import com.raldera.nearby.backend.PhoneProcess
import com.raldera.nearby.backend.relayTrustProperties
import com.raldera.nearby.backend.startTrustedRelay
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Calls between two app processes (Alice and Bob, each a phone of the runner; see PhoneCalls),
 * friends through the Nearby stand-in. The phones are shared by the tests; each test ends with
 * both phones' call cleared.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallTwoPhonesTest {
    private class Phones {
        val air: File = Files.createTempDirectory("call-air").toFile()
        val relay = startTrustedRelay()
        private val trust = relayTrustProperties()
        val bob = PhoneProcess(air, "B", "Bob", "phone.minutes=15", *trust)
        val alice = PhoneProcess(air, "A", "Alice", "phone.greet=true", "phone.minutes=15", *trust)
        val bobId = bob.await("ready")
        val aliceId = alice.await("ready")
        private var tags = 0

        init {
            alice.await("friend $bobId")
            bob.await("friend $aliceId")
        }

        /** Gives a phone a command (PhoneCalls) and returns its result. */
        fun command(phone: PhoneProcess, radio: String, command: String): String {
            val tag = "t${++tags}"
            File(air, "$radio.do.tmp").apply { writeText("$tag $command") }.renameTo(File(air, "$radio.do"))
            return phone.await("done $tag")
        }

        fun call(): String = command(alice, "A", "call $bobId").removePrefix("Started ").also {
            check(!it.contains(' ')) { "Alice's call did not start: $it" }
        }

        fun awaitLinked(linked: Boolean) = PhoneHarness.await(if (linked) "the phones in range" else "the phones apart") {
            command(alice, "A", "linked $bobId") == "$linked" && command(bob, "B", "linked $aliceId") == "$linked"
        }

        /** Runs the block with the internet relay on for both phones; after it, both are in range again with the relay off. */
        fun onRelay(block: () -> Unit) {
            assertEquals("true", command(alice, "A", "relay ${relay.publicBaseUrl}"))
            assertEquals("true", command(bob, "B", "relay ${relay.publicBaseUrl}"))
            try {
                block()
            } finally {
                File(air, "range").delete()
                command(alice, "A", "relay off")
                command(bob, "B", "relay off")
                awaitLinked(true)
            }
        }

        fun awaitCleared(callId: String) {
            alice.await("cleared $callId")
            bob.await("cleared $callId")
        }
    }

    companion object {
        private val phonesLazy = lazy { Phones() }
        private val phones by phonesLazy

        @AfterClass
        @JvmStatic
        fun stopPhones() {
            if (phonesLazy.isInitialized()) phones.run {
                alice.close()
                bob.close()
                relay.close()
            }
        }
    }

    @Test
    fun answeredCallCarriesAudioBothWaysAndHangingUpEndsBoth() = with(phones) {
        val callId = call()
        bob.await("incoming $callId")
        assertEquals("tapped", command(bob, "B", "answer"))
        alice.await("call $callId Active")
        bob.await("call $callId Active")
        alice.await("audio $callId")
        bob.await("audio $callId")

        assertEquals("tapped", command(bob, "B", "hangup"))
        bob.await("call $callId Ended LocalHangup")
        alice.await("call $callId Ended RemoteHangup")
        awaitCleared(callId)
    }

    @Test
    fun declinedCallEndsOnBothPhones() = with(phones) {
        val callId = call()
        bob.await("incoming $callId")
        assertEquals("tapped", command(bob, "B", "decline"))
        bob.await("call $callId Ended Declined")
        alice.await("call $callId Ended Declined")
        awaitCleared(callId)
    }

    @Test
    fun unansweredCallExpiresToAMissedCallOnTheCallee() = with(phones) {
        val callId = call()
        bob.await("incoming $callId")
        alice.await("call $callId Ended Missed")
        bob.await("missed $callId")
        awaitCleared(callId)
    }

    /** Bob's host has no telecom service here: the coordinator's fallback answers without it. */
    @Test
    fun rangeTestCalleeAnswersByItselfWithoutTelecomAndPlaysTheLoop() = with(phones) {
        assertEquals("true", command(bob, "B", "rangetest on"))
        assertEquals("false", command(bob, "B", "telecom off"))
        try {
            val callId = call()
            bob.await("audio $callId")
            alice.await("audio $callId")
            alice.await("sound $callId")
            assertEquals("tapped", command(alice, "A", "hangup"))
            bob.await("call $callId Ended RemoteHangup")
            awaitCleared(callId)
        } finally {
            command(bob, "B", "telecom on")
            command(bob, "B", "rangetest off")
        }
    }

    /** Out of range, with the internet relay on: signals through its mailbox, audio through its call WebSocket. */
    @Test
    fun outOfRangeTheCallGoesThroughTheRelay() = with(phones) {
        onRelay {
            File(air, "range").writeText("A Z\n")
            awaitLinked(false)
            val callId = call()
            bob.await("incoming $callId")
            assertEquals("tapped", command(bob, "B", "answer"))
            assertEquals("Internet", alice.await("call $callId Active"))
            assertEquals("Internet", bob.await("call $callId Active"))
            alice.await("audio $callId")
            bob.await("audio $callId")
            // The relay closes Bob's socket as Alice's goes: his call ends on that or on her hang-up.
            assertEquals("tapped", command(alice, "A", "hangup"))
            bob.await("call $callId Ended")
            awaitCleared(callId)
        }
    }

    /** With the relay on, a call carried by the direct link moves to the relay when the link drops. */
    @Test
    fun aCallMovesToTheRelayWhenTheDirectLinkDrops() = with(phones) {
        onRelay {
            val callId = call()
            bob.await("incoming $callId")
            assertEquals("tapped", command(bob, "B", "answer"))
            alice.await("audio $callId")
            bob.await("audio $callId")

            File(air, "range").writeText("A Z\n")
            awaitLinked(false)
            val aliceHeard = command(alice, "A", "heard").toLong()
            val bobHeard = command(bob, "B", "heard").toLong()
            PhoneHarness.await("a second more of audio on both phones") {
                command(alice, "A", "heard").toLong() > aliceHeard + 32_000 && command(bob, "B", "heard").toLong() > bobHeard + 32_000
            }
            assertEquals("tapped", command(alice, "A", "hangup"))
            bob.await("call $callId Ended")
            awaitCleared(callId)
        }
    }
}
