/*
 * Runs Alice as the app in this JVM, with Bob (or Bob and Carol) as PhoneProcess children that
 * share one air folder. The first test covers meeting, friendship, a message, a photo and an
 * urgent knock, each checked on both sides. It then checks that a message sent out of range waits
 * until range is restored, and that Bob shows as not connected once his process closes. The second
 * test uses the range file to cut Alice off from Carol and expects a message to reach Carol
 * through Bob.
 */
package com.raldera.nearby.backend

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Phones meeting through the Nearby stand-in: this test's app is Alice, the others run beside it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TwoPhonesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun twoPhonesMeetBecomeFriendsAndExchangeMessagesPhotosAndKnocks() {
        val air = folder.newFolder("air")
        PhoneProcess(air, "B", "Bob").use { bob ->
            val bobId = bob.await("ready")
            val app = PhoneHarness.boot(air, "A", "Alice")
            val aliceId = app.identityManager.profile.deviceId
            val repository = app.repository
            fun bobOnPeople() = repository.snapshot.value.peers.firstOrNull { it.deviceId == bobId }
            fun delivered(id: String) = repository.snapshot.value.messages[bobId].orEmpty()
                .any { it.id == id && it.delivery == DeliveryState.Delivered }

            PhoneHarness.await("Bob on People after the hello") { bobOnPeople()?.isConnected == true }
            assertEquals("Bob", bobOnPeople()!!.displayName)
            // Bob's output must name Alice's id and display name, so the hello went both ways.
            bob.await("connected $aliceId Alice")

            repository.sendFriendRequest(bobId)
            PhoneHarness.await("Bob accepting the friend request") { bobOnPeople()?.friendship == FriendshipState.Friend }

            val messageId = checkNotNull(repository.sendMessage(bobId, "hello Bob"))
            bob.await("message $aliceId hello Bob")
            PhoneHarness.await("the message shown delivered") { delivered(messageId) }

            val photoId = PhoneHarness.sendPhoto(app, bobId)
            bob.await("photo $aliceId")
            PhoneHarness.await("the photo shown delivered") { delivered(photoId) }

            repository.sendKnock(bobId, "come outside", urgent = true)
            bob.await("knock $aliceId come outside")

            // Out of range a message waits in the outbox; back in range it goes out.
            File(air, "range").writeText("A Z\n")
            PhoneHarness.await("Bob out of reach") { bobOnPeople()?.isConnected == false }
            val waitingId = checkNotNull(repository.sendMessage(bobId, "are you there"))
            // Runs Alice's side for 3,000 ms while Bob is out of reach; the message must still not
            // show as delivered.
            PhoneHarness.pump(3_000)
            assertNotEquals(true, delivered(waitingId))
            // Deleting range restores reach, and the waiting message must then reach Bob and show
            // as delivered.
            File(air, "range").delete()
            bob.await("message $aliceId are you there")
            PhoneHarness.await("the waiting message shown delivered") { delivered(waitingId) }

            // When Bob's phone goes away, his link is cleaned up and People shows him not connected.
            bob.close()
            // Closing Bob's process must be enough for Alice to drop his link, with nothing else
            // telling her.
            PhoneHarness.await("Bob gone from the links") { bobOnPeople()?.isConnected == false }
        }
    }

    @Test
    fun aMessageForAPhoneOutOfReachTravelsThroughThePhoneBetween() {
        val air = folder.newFolder("air")
        PhoneProcess(air, "B", "Bob").use { bob ->
            PhoneProcess(air, "C", "Carol").use { carol ->
                val carolId = carol.await("ready")
                // Both children must be ready before Alice boots.
                bob.await("ready")
                val app = PhoneHarness.boot(air, "A", "Alice")
                val aliceId = app.identityManager.profile.deviceId
                val repository = app.repository
                fun carolOnPeople() = repository.snapshot.value.peers.firstOrNull { it.deviceId == carolId }
                PhoneHarness.await("Carol on People") { carolOnPeople()?.isConnected == true }
                repository.sendFriendRequest(carolId)
                PhoneHarness.await("Carol accepting the friend request") { carolOnPeople()?.friendship == FriendshipState.Friend }

                // With the range lines "A B" and "B C", the test expects Alice to lose Carol while
                // Bob stays between them.
                File(air, "range").writeText("A B\nB C\n")
                PhoneHarness.await("Carol out of reach") { carolOnPeople()?.isConnected == false }
                repository.sendMessage(carolId, "through Bob")
                carol.await("message $aliceId through Bob", timeoutMillis = 180_000)
            }
        }
    }
}
