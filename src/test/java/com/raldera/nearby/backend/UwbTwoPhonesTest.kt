/*
 * Runs a UWB find between two phones that share a temporary "air" folder. Bob runs as a separate
 * PhoneProcess, and Alice boots in this JVM through PhoneHarness. Each phone reads its coordinates
 * from the file given by its uwb.position setting. The test makes the two phones friends and waits
 * until Bob advertises "uwb-v1" and Alice's local capability is ready. It then checks that the
 * first request is declined and the second is ranged. Rewriting Bob's file during the session
 * shows that the reported distance follows the files.
 */
package com.raldera.nearby.backend

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Alice (this JVM) finds Bob (a phone beside it) with UWB; each phone's position is its stand-in setting. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UwbTwoPhonesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun bobDeclinesThenAllowsAndAliceSeesTheDistanceBetweenTheirPositions() {
        val air = folder.newFolder("air")
        val alicePosition = File(air, "A.position").apply { writeText("0 0 0") }
        val bobPosition = File(air, "B.position").apply { writeText("3 4 0") }
        // Bob's answers are scripted through phone.find, and the test expects them in that order:
        // the first find request is declined and the second is allowed.
        PhoneProcess(air, "B", "Bob", "uwb.position=$bobPosition", "phone.find=Reject AllowNow").use { bob ->
            val bobId = bob.await("ready")
            // The property has to be set before Alice boots so that her app picks up her own
            // position file and not Bob's.
            System.setProperty("uwb.position", alicePosition.path)
            val app = PhoneHarness.boot(air, "A", "Alice")
            val uwb = app.uwbCoordinator
            // This is a function and not a value, so each poll rereads the latest snapshot of the
            // repository.
            fun bobOnPeople() = app.repository.snapshot.value.peers.firstOrNull { it.deviceId == bobId }
            PhoneHarness.await("Bob on People") { bobOnPeople()?.isConnected == true }
            app.repository.sendFriendRequest(bobId)
            PhoneHarness.await("Bob a friend with UWB") {
                // Finding needs all three conditions together: friendship, Bob's advertised
                // "uwb-v1" capability and Alice's own UWB readiness.
                bobOnPeople()?.friendship == FriendshipState.Friend && bobOnPeople()!!.capabilities.contains("uwb-v1") &&
                    uwb.state.value.localCapability.ready
            }

            assertTrue(uwb.startFinding(bobId))
            PhoneHarness.await("Bob's answer") { uwb.state.value.session.phase == FindPhase.Ended }
            assertEquals("Bob declined the request.", uwb.state.value.session.message)

            assertTrue(uwb.startFinding(bobId))
            // Alice stands at (0,0,0) and Bob at (3,4,0), so the distance is sqrt(9+16) = 5 m. The
            // band of 0.01 allows for float rounding.
            PhoneHarness.await("5 m to Bob") { uwb.state.value.session.distanceMeters?.let { it in 4.99f..5.01f } == true }
            bobPosition.writeText("6 8 0")
            // Moving Bob to (6,8,0) gives sqrt(36+64) = 10 m, which the live session picks up
            // without a new request.
            PhoneHarness.await("10 m to Bob") { uwb.state.value.session.distanceMeters?.let { it in 9.99f..10.01f } == true }
            // The phase is asserted right after the call with no wait, so stopFinding is expected
            // to set Ended synchronously.
            uwb.stopFinding()
            assertEquals(FindPhase.Ended, uwb.state.value.session.phase)
        }
    }
}
