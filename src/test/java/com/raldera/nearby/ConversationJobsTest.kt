/*
 * Drives the conversation route end to end. Each test seeds the backend through the shared helpers
 * (discover, receiveFrom, repository.sendMessage), opens the conversation as a user would and acts
 * on the UI. It then polls the outbox or the repository snapshot until the expected state appears.
 * Polling is needed because store writes and recomposition finish asynchronously. The tall-phone
 * qualifier keeps the controls on screen without scrolling.
 */
package com.raldera.nearby

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

/** The conversation route's jobs through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = TALL_PHONE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationJobsTest {
    /**
     * Declared before the rule so it runs first, as init blocks and initialisers run in order.
     */
    init { AndroidKeyStoreStandIn.install() }

    // The v2 rule runs effects on a standard test dispatcher, so a picked photo's coroutine resumes
    // on the main thread, as in the app, and its toast can show.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so the application is read from the launched activity on each use, not when the
     * test object is built.
     */
    private val app get() = rule.activity.application as OffgridApplication
    /**
     * peerId('d') is 42 'd' characters followed by "A".
     */
    private val id = peerId('d')
    /**
     * Each packet gets a new random id, so no two packets in a run share one.
     */
    private fun uuid() = java.util.UUID.randomUUID().toString()

    @Test
    fun anEmptyDraftSendsNothingAndASentTextShowsInTheListAndTheOutbox() {
        app.discover(id, "Di Peer")
        rule.openConversation("Di Peer", fromMessages = false)
        // An empty draft is sent first; the outbox must stay empty right after the click.
        rule.onNodeWithContentDescription("Send").performClick()
        assertTrue(app.store.pendingOutbox(id).isEmpty())
        rule.onNodeWithTag("message_input").performTextInput("Hello over there")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("Hello over there")
        // The list must hold exactly one Message packet; a double send would give two entries.
        assertEquals(listOf(PacketType.Message), app.store.pendingOutbox(id).map { it.type })
    }

    @Test
    fun aReceivedMessageIsMarkedReadOnOpen() {
        // Having written first, this phone can message the peer: no contact request blocks reading.
        app.discover(id, "Di Peer")
        app.repository.sendMessage(id, "Where are you?")
        // receiveFrom adds displayName to the body and stores the packet as sent by this peer, so
        // unread becomes 1.
        app.receiveFrom(id, "Di Peer", PacketType.Message, JSONObject().put("messageId", uuid()).put("text", "Are you near?"))
        assertEquals(1, app.repository.snapshot.value.conversations.single().unreadCount)
        rule.openConversation("Di Peer", fromMessages = true)
        rule.waitForText("Are you near?")
        // Marking as read happens after opening, so the count is polled rather than checked at
        // once.
        rule.waitForSnapshot(app) { conversations.single().unreadCount == 0 }
    }

    @Test
    fun aKnockIsAccepted() {
        // No discover call here: the received knock alone must make the conversation appear in
        // Messages.
        app.receiveFrom(id, "Di Peer", PacketType.Knock, JSONObject().put("knockId", uuid()).put("message", "Can we talk?"))
        rule.openConversation("Di Peer", fromMessages = true)
        rule.waitForText("Can we talk?")
        rule.onNodeWithText("Accept").performClick()
        // single() also fails if more than one knock was stored.
        rule.waitForSnapshot(app) { knocks.single().status == RequestStatus.Accepted }
    }

    @Test
    fun aFriendRequestIsDeclined() {
        app.receiveFrom(id, "Di Peer", PacketType.FriendRequest, JSONObject().put("requestId", uuid()).put("message", "Add me"))
        rule.openConversation("Di Peer", fromMessages = true)
        rule.waitForText("Add me")
        rule.onNodeWithText("Decline").performClick()
        // The Decline button leads to RequestStatus.Rejected.
        rule.waitForSnapshot(app) { friendRequests.single().status == RequestStatus.Rejected }
    }

    @Test
    fun aPreparedPhotoIsSentAndShownAndAFailingOneShowsItsToast() {
        app.discover(id, "Di Peer")
        app.repository.sendMessage(id, "Photo coming")
        rule.openConversation("Di Peer", fromMessages = false)
        // Opens Attach, then Photo, and answers the picker launched by that click. It reads the
        // next started activity-for-result from the Robolectric shadow and returns RESULT_OK with
        // a file Uri.
        fun pick(picture: File) {
            rule.onNodeWithContentDescription("Attach").performClick()
            rule.onNodeWithText("Photo").performClick()
            rule.runOnIdle {
                val activity = shadowOf(rule.activity)
                val request = activity.nextStartedActivityForResult
                activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
        }
        // Text bytes under a .jpg name cannot be decoded, which leads to the failure toast.
        val broken = File(app.cacheDir, "broken.jpg").apply { writeText("not a picture") }
        pick(broken)
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "That photo could not be prepared" }
        val picture = File(app.cacheDir, "picture.png")
        // A real 64 by 48 solid-blue PNG, so preparation succeeds this time.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        pick(picture)
        // A Photo packet in the outbox shows the picked image was prepared and sent.
        rule.waitUntil(10_000) { app.store.pendingOutbox(id).any { it.type == PacketType.Photo } }
        // The sent photo's bubble decodes and shows its image.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().isNotEmpty() }
    }
}
