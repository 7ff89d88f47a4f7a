/*
 * Drives OffgridStore directly with hand-built WireEnvelopes, addressed to a local device id and
 * stamped with one fixed time. Each receive() returns a result: notification, ack id, duplicate
 * flag, acknowledged id and accepted. The tests read that result and a snapshot loaded from the
 * store. They cover the knock before a stranger's first message, duplicate acks, friend requests
 * and responses, acks only from the addressee, and silenced blocked peers.
 */
package com.raldera.nearby.backend

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OffgridStoreTest {
    private val store = OffgridStore(ApplicationProvider.getApplicationContext())
    private val me = "local-device"
    /**
     * One timestamp for every envelope and receive in an instance.
     */
    private val now = System.currentTimeMillis()

    /**
     * Version 2 with a fixed signature text; store.receive gets the body as JSON beside the
     * envelope rather than parsing it.
     */
    private fun envelope(type: PacketType, from: String, body: JSONObject, id: String = UUID.randomUUID().toString()) =
        WireEnvelope(2, id, type, from, me, now, body.toString(), "signature")

    private fun receive(type: PacketType, from: String, body: JSONObject = JSONObject(), id: String = UUID.randomUUID().toString()) =
        envelope(type, from, body, id).let { store.receive(it, body, me, now) }

    /**
     * The profile key and transport state are only what loadSnapshot requires here.
     */
    private fun snapshot() = store.loadSnapshot(LocalProfile(me, "Me", "key"), TransportState.Active, null)

    @Test
    fun firstContactWaitsBehindOneKnockAndDuplicatesAreOnlyAcknowledged() {
        val id = UUID.randomUUID().toString()
        val first = receive(PacketType.Message, "stranger", JSONObject().put("text", "hi"), id)
        assertEquals(IncomingNotification.Knock, first.notification)
        // Even the first message from a stranger is acknowledged with its own envelope id.
        assertEquals(id, first.ackEnvelopeId)

        val again = receive(PacketType.Message, "stranger", JSONObject().put("text", "hi"), id)
        assertTrue(again.duplicate)
        // A duplicate is acknowledged again with the same id, so a sender that missed the first
        // ack can still clear it.
        assertEquals(id, again.ackEnvelopeId)
        assertEquals(IncomingNotification.None, receive(PacketType.Message, "stranger", JSONObject().put("text", "more")).notification)
        // The stranger has exactly one pending knock after three receives.
        assertEquals(1, snapshot().knocks.count { it.peerId == "stranger" && it.status == RequestStatus.Pending })
        // Two messages, "hi" and "more", because the duplicate "hi" is not stored again.
        assertEquals(2, snapshot().messages["stranger"]?.size)

        // With knocks switched off, a first message from a new peer notifies nothing.
        store.acceptingKnocks = false
        assertEquals(IncomingNotification.None, receive(PacketType.Message, "other", JSONObject().put("text", "hi")).notification)
    }

    @Test
    fun friendRequestsMoveFriendshipAndFriendsSkipTheKnock() {
        val incoming = receive(PacketType.FriendRequest, "asker", JSONObject().put("message", "hello"))
        assertEquals(IncomingNotification.FriendRequest, incoming.notification)
        assertEquals(FriendshipState.IncomingPending, snapshot().peers.single { it.deviceId == "asker" }.friendship)

        val requestId = UUID.randomUUID().toString()
        val request = EncodedEnvelope(envelope(PacketType.FriendRequest, me, JSONObject(), requestId), byteArrayOf(1))
        // Recording the outgoing request is what lets the later response with the same requestId
        // match it.
        assertTrue(store.createOutgoingFriendRequest(FriendRequest(requestId, "friend", Direction.Outgoing, RequestStatus.Pending, "", now), request))
        val answer = receive(PacketType.FriendResponse, "friend", JSONObject().put("requestId", requestId).put("accepted", true))
        assertEquals(IncomingNotification.FriendAccepted, answer.notification)
        assertEquals(FriendshipState.Friend, snapshot().peers.single { it.deviceId == "friend" }.friendship)
        // Once they are friends, a message notifies as a message and skips the knock.
        assertEquals(IncomingNotification.Message, receive(PacketType.Message, "friend", JSONObject().put("text", "hi")).notification)
    }

    @Test
    fun onlyTheAddresseeAcknowledgesAndBlockedPeersAreSilenced() {
        val messageId = UUID.randomUUID().toString()
        val packet = EncodedEnvelope(envelope(PacketType.Message, me, JSONObject(), messageId), byteArrayOf(1))
        store.createOutgoingMessage(Message(messageId, "friend", me, "hi", now, Direction.Outgoing, DeliveryState.Queued, true), packet)

        // The ack names the message, but its sender is not the addressee "friend", so nothing is
        // acknowledged.
        assertNull(receive(PacketType.Ack, "intruder", JSONObject().put("envelopeId", messageId)).acknowledgedEnvelopeId)
        assertEquals(messageId, receive(PacketType.Ack, "friend", JSONObject().put("envelopeId", messageId)).acknowledgedEnvelopeId)
        // The addressee's ack removes the message from the outbox and marks it delivered.
        assertTrue(store.pendingOutbox().isEmpty())
        assertEquals(DeliveryState.Delivered, snapshot().messages["friend"]?.single()?.delivery)

        store.setBlocked("pest", true)
        val blocked = receive(PacketType.Message, "pest", JSONObject().put("text", "let me in"))
        // The blocked peer's packet is still accepted, yet it notifies nothing and no conversation
        // is stored.
        assertTrue(blocked.accepted)
        assertEquals(IncomingNotification.None, blocked.notification)
        assertFalse(snapshot().messages.containsKey("pest"))
    }
}
