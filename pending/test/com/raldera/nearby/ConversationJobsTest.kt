package com.raldera.nearby

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.raldera.nearby.backend.PacketType
import com.raldera.nearby.backend.RequestStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

/** The conversation route's jobs through MainActivity, opened as a notification opens it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ConversationJobsTest {
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as OffgridApplication
    private val id = peerId('d')

    @Test
    fun anEmptyDraftSendsNothingAndASentTextShowsInTheListAndTheOutbox() {
        app.discover(id, "Di Peer")
        rule.openRoute(Routes.conversation(id))
        rule.waitForText("Di Peer")
        rule.onNodeWithContentDescription("Send").performClick()
        assertTrue(app.store.pendingOutbox(id).isEmpty())
        rule.onNodeWithTag("message_input").performTextInput("Hello over there")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("Hello over there")
        assertEquals(listOf(PacketType.Message), app.store.pendingOutbox(id).map { it.type })
    }

    @Test
    fun aReceivedMessageIsMarkedReadOnOpen() {
        app.receiveFrom(id, "Di Peer", PacketType.Message, JSONObject().put("messageId", "m1").put("text", "Are you near?"))
        assertEquals(1, app.repository.snapshot.value.conversations.single().unreadCount)
        rule.openRoute(Routes.conversation(id))
        rule.waitForText("Are you near?")
        rule.waitForSnapshot(app) { conversations.single().unreadCount == 0 }
    }

    @Test
    fun aKnockIsAccepted() {
        app.receiveFrom(id, "Di Peer", PacketType.Knock, JSONObject().put("knockId", "k1").put("message", "Can we talk?"))
        rule.openRoute(Routes.conversation(id))
        rule.waitForText("Can we talk?")
        rule.onNodeWithText("Accept").performClick()
        rule.waitForSnapshot(app) { knocks.single().status == RequestStatus.Accepted }
    }

    @Test
    fun aFriendRequestIsDeclined() {
        app.receiveFrom(id, "Di Peer", PacketType.FriendRequest, JSONObject().put("requestId", "f1").put("message", "Add me"))
        rule.openRoute(Routes.conversation(id))
        rule.waitForText("Add me")
        rule.onNodeWithText("Decline").performClick()
        rule.waitForSnapshot(app) { friendRequests.single().status == RequestStatus.Rejected }
    }
}
