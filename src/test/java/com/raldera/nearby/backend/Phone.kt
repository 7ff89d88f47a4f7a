package com.raldera.nearby.backend

import com.raldera.nearby.OffgridApplication
import com.raldera.nearby.call.TelecomCallsShadow
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * One phone beside others on this machine (not a test: surefire's name patterns leave it out).
 * Started by TwoPhonesTest, or by scripts/phone.sh. System properties: nearby.air, nearby.radio,
 * phone.name, phone.find (see below), phone.relay (the relay server URL set in Settings), phone.greet (send a friend request to each phone found, then a message, a photo and
 * a knock to each new friend), phone.minutes. It accepts friend requests and prints what happens
 * as lines "PHONE <radio> <event> <peer id> <detail>"; it ends when <air>/<radio>.stop appears.
 * Its calls: PhoneCalls.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [TelecomCallsShadow::class])
class Phone {
    @Test
    fun run() {
        val air = File(System.getProperty("nearby.air") ?: File(System.getProperty("java.io.tmpdir"), "nearby-air").path)
        val radio = System.getProperty("nearby.radio") ?: "B"
        val greet = System.getProperty("phone.greet").toBoolean()
        val app = PhoneHarness.boot(air, radio, System.getProperty("phone.name") ?: radio)
        val until = System.currentTimeMillis() + (System.getProperty("phone.minutes") ?: "30").toLong() * 60_000
        val said = mutableSetOf<String>()
        val findAnswers = System.getProperty("phone.find").orEmpty().split(' ').filter(String::isNotBlank).toMutableList()
        fun say(event: String) {
            if (said.add(event)) println("PHONE $radio $event")
        }
        say("ready ${app.identityManager.profile.deviceId}")
        val calls = PhoneCalls(app, air, radio, ::say)
        while (System.currentTimeMillis() < until && !File(air, "$radio.stop").exists()) {
            PhoneHarness.pump(200)
            calls.step()
            val snapshot = app.repository.snapshot.value
            snapshot.peers.filter { it.isConnected }.forEach { peer ->
                say("connected ${peer.deviceId} ${peer.displayName}")
                if (app.relayCoordinator.friendPermitFor(peer.deviceId) != null) say("permit ${peer.deviceId}")
                if (greet && peer.friendship == FriendshipState.None) app.repository.sendFriendRequest(peer.deviceId)
                if (greet && peer.friendship == FriendshipState.Friend && said.add("greeted ${peer.deviceId}")) greet(app, peer.deviceId)
            }
            snapshot.friendRequests
                .filter { it.direction == Direction.Incoming && it.status == RequestStatus.Pending }
                .forEach { app.repository.acceptFriendRequest(it.id) }
            snapshot.peers.filter { it.friendship == FriendshipState.Friend }.forEach { say("friend ${it.deviceId}") }
            snapshot.messages.values.flatten().forEach { message ->
                if (message.direction == Direction.Incoming) {
                    val photo = message.photo
                    if (photo == null) say("message ${message.peerId} ${message.text}")
                    else if (File(photo.localPath).length() == photo.byteSize) say("photo ${message.peerId} ${photo.byteSize}")
                } else if (message.delivery == DeliveryState.Delivered) {
                    say("delivered ${message.peerId} ${message.id}")
                }
            }
            snapshot.knocks.filter { it.direction == Direction.Incoming }.forEach { say("knock ${it.peerId} ${it.message}") }
            // phone.find: the answers to find requests, in turn ("Reject AllowNow").
            app.uwbCoordinator.state.value.incomingRequest?.let { request ->
                val decision = findAnswers.firstOrNull()?.let(FindDecision::valueOf) ?: return@let
                if (app.uwbCoordinator.respondToIncoming(decision)) say("find ${request.sessionId} ${decision.name}")
                findAnswers.removeAt(0)
            }
        }
    }

    private fun greet(app: OffgridApplication, peerId: String) {
        app.repository.sendMessage(peerId, "hello from ${app.identityManager.profile.displayName}")
        app.repository.sendKnock(peerId, "knock knock", urgent = true)
    }
}
