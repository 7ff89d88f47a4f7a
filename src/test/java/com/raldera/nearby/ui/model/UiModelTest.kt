/*
 * Checks the functions that turn backend friend requests, knocks, messages and peers into the rows
 * the UI shows. Two helpers build incoming knocks and requests with a chosen peer, time and
 * status, so each test can set up the mix it needs. The tests pin down grouping per peer, which
 * requests block messaging, how a chat timeline merges messages with urgent knocks, and how a peer
 * becomes a person with initials, presence, signal and a note.
 */
package com.raldera.nearby.ui.model

import com.raldera.nearby.backend.DeliveryState
import com.raldera.nearby.backend.Direction
import com.raldera.nearby.backend.FriendRequest
import com.raldera.nearby.backend.FriendshipState
import com.raldera.nearby.backend.Knock
import com.raldera.nearby.backend.Message
import com.raldera.nearby.backend.Peer
import com.raldera.nearby.backend.PhotoAttachment
import com.raldera.nearby.backend.RequestStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UiModelTest {
    /**
     * The knock text is always "knock <id>", which lets the assertions tell which knock supplied a
     * preview.
     */
    private fun knock(id: String, peer: String, urgent: Boolean, at: Long, status: RequestStatus = RequestStatus.Pending) =
        Knock(id, peer, Direction.Incoming, status, "knock $id", urgent, at)

    private fun request(id: String, peer: String, at: Long, direction: Direction = Direction.Incoming) =
        FriendRequest(id, peer, direction, RequestStatus.Pending, "", at)

    @Test
    fun pendingRequestsKeepOneRowPerPeerAndCountEveryPendingItem() {
        val rows = projectPendingContactRequests(
            friendRequests = listOf(request("f1", "a", 30), request("f2", "b", 10, Direction.Outgoing)),
            knocks = listOf(knock("k1", "a", urgent = true, at = 5), knock("k2", "a", false, 40), knock("k3", "a", false, 50, RequestStatus.Dismissed)),
            now = 100,
        )
        assertEquals(1, rows.size)
        // Peer a counts f1, k1 and k2 for a total of 3. The dismissed k3 is left out, and the
        // outgoing f2 gives b no row. The preview comes from the urgent k1 even though k2 is
        // newer, and a knock 95 units before now still reads as Now.
        assertEquals(KnockRequest("a", "knock k1", "Now", urgent = true, requestCount = 3), rows.single())
    }

    @Test
    fun aKnockWithoutContactAccessBlocksMessagingAndAFriendRequestDoesNot() {
        val requests = projectConversationContactRequests(
            friendRequests = listOf(request("f1", "a", 30)),
            knocks = listOf(knock("k1", "a", false, 10), knock("k2", "a", false, 20), knock("k3", "b", true, 5)),
            peerId = "a",
            hasContactAccess = false,
        )
        // Only peer a's items count, so b's urgent k3 is left out, and the friend request comes
        // before the contact request.
        assertEquals(listOf(ConversationRequestKind.Friend, ConversationRequestKind.Contact), requests.map { it.kind })
        assertEquals("Wants to be friends", requests[0].preview)
        assertFalse(requests[0].blocksMessaging)
        // The newer of a's two knocks (k2 at 20, over k1 at 10) gives the preview. It blocks
        // messaging because hasContactAccess is false.
        assertEquals(ConversationContactRequest(ConversationRequestKind.Contact, "knock k2", count = 2, blocksMessaging = true), requests[1])
    }

    @Test
    fun timelineMapsDeliveryPhotosProgressAndOnlyUrgentKnocks() {
        val photo = PhotoAttachment("m2", "/tmp/p.jpg", "image/jpeg", 10, "x", 4, 3)
        val timeline = projectChatTimeline(
            messages = listOf(
                Message("m1", "a", "me", "queued", 1, Direction.Outgoing, DeliveryState.Queued, true),
                Message("m2", "a", "a", "Photo", 2, Direction.Incoming, DeliveryState.Delivered, false, photo),
            ),
            knocks = listOf(knock("k1", "a", urgent = true, at = 3), knock("k2", "a", urgent = false, at = 4)),
            localDeviceId = "me",
            transferProgress = mapOf("m2" to 140),
        )
        // The non-urgent k2 gets no entry. The urgent k1 appears after the messages, under its id
        // with an urgent-alert: prefix.
        assertEquals(listOf("m1", "m2", "urgent-alert:k1"), timeline.map { it.id })
        // m1 was sent by "me", which matches localDeviceId, and it is still queued.
        assertEquals("Waiting" to "Waiting for contact", timeline[0].time to timeline[0].status)
        assertTrue(timeline[0].sentByMe)
        // The photo message's text "Photo" is expected to come out empty.
        assertEquals("", timeline[1].text)
        assertEquals("/tmp/p.jpg", timeline[1].photoPath)
        // A progress of 140 is expected to show as 100.
        assertEquals(100, timeline[1].transferProgress)
        // The incoming, delivered message is expected to carry no status.
        assertNull(timeline[1].status)
        assertTrue(timeline[2].isUrgentAlert)
    }

    @Test
    fun peerMapsToPersonWithPresenceSignalAndBlockState() {
        val nearby = Peer("a", "  mesh  node one ", isNearby = true, friendship = FriendshipState.Friend).toPerson(now = 0)
        // The name is trimmed and split on runs of spaces. The first letters of the first two
        // words give "MN", and the third word is dropped.
        assertEquals(Triple("MN", Presence.Available, SignalStrength.Medium), Triple(nearby.initials, nearby.presence, nearby.signal))
        assertEquals("Nearby now", nearby.note)
        assertTrue(nearby.isFriend)
        val away = Peer("b", "", lastSeenAt = 1, friendship = FriendshipState.Blocked).toPerson(now = 3 * 60_000L)
        // A blank name gives "?", and a peer that is not nearby is Away with a Fading signal.
        assertEquals(Triple("?", Presence.Away, SignalStrength.Fading), Triple(away.initials, away.presence, away.signal))
        // 180,000 − 1 = 179,999 ms, just under 3 minutes, reads as 2, so the minutes are rounded
        // down.
        assertEquals("Seen 2 min", away.note)
        assertTrue(away.isBlocked)
    }
}
