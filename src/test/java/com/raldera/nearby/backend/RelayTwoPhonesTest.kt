/*
 * Runs Bob as a PhoneProcess and Alice as the app in this JVM. Both have the relay URL, and the
 * child also gets this JVM's trust store properties. The two meet through the shared air folder,
 * become friends and exchange relay permits. The test then writes "A Z" to air/range and waits
 * until Bob shows as not connected, so the message and photo that follow must go through the
 * relay.
 */
package com.raldera.nearby.backend

import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Two app processes with the internet relay on in their Settings, and the relay stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RelayTwoPhonesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = startTrustedRelay()

    @After
    fun stopRelay() = server.close()

    @Test
    fun friendsWhoMetNearbyExchangeAMessageAndAPhotoThroughTheRelayWhenApart() {
        val air = folder.newFolder("air")
        PhoneProcess(air, "B", "Bob", "phone.relay=${server.publicBaseUrl}", *relayTrustProperties()).use { bob ->
            val bobId = bob.await("ready")
            // Alice boots only after Bob has printed ready, and the detail of Bob's ready line is
            // used as his device id.
            val app = PhoneHarness.boot(air, "A", "Alice", relayUrl = server.publicBaseUrl)
            val aliceId = app.identityManager.profile.deviceId
            val repository = app.repository
            fun delivered(id: String) = repository.snapshot.value.messages[bobId].orEmpty()
                .any { it.id == id && it.delivery == DeliveryState.Delivered }

            // Nearby they become friends and give each other relay permits.
            PhoneHarness.await("Bob nearby") { repository.snapshot.value.peers.any { it.deviceId == bobId && it.isConnected } }
            repository.sendFriendRequest(bobId)
            // Alice must hold a relay permit from Bob after the friend request.
            PhoneHarness.await("Bob's relay permit") { app.relayCoordinator.friendPermitFor(bobId) != null }
            // Bob must also report a permit for Alice's id, so both sides hold a permit before
            // they are parted.
            bob.await("permit $aliceId")

            File(air, "range").writeText("A Z\n")
            PhoneHarness.await("Bob out of range") { repository.snapshot.value.peers.none { it.deviceId == bobId && it.isConnected } }
            val messageId = checkNotNull(repository.sendMessage(bobId, "over the internet"))
            bob.await("message $aliceId over the internet")
            PhoneHarness.await("the relayed message acknowledged") { delivered(messageId) }

            val photoId = PhoneHarness.sendPhoto(app, bobId)
            bob.await("photo $aliceId")
            PhoneHarness.await("the relayed photo acknowledged") { delivered(photoId) }
        }
    }
}
