/*
 * Checks the app's notifications on a Robolectric application with a fresh Android keystore. One
 * test posts a message notification and launches MainActivity with the intent inside its
 * PendingIntent, expecting the conversation screen. The other passes two friend requests through
 * IncomingNotificationDispatcher, one with the request alert setting off and one with it on, and
 * counts the notifications posted.
 */
package com.raldera.nearby.backend

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldera.nearby.MainActivity
import com.raldera.nearby.OffgridApplication
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NearbyNotifierTest {
    /**
     * Order 0 puts the keystore in place before the compose rule and before the lazily created
     * application first uses it.
     */
    @get:Rule(order = 0) val keystore = object : ExternalResource() {
        override fun before() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<OffgridApplication>()

    /**
     * Every notification posted so far on the shadow NotificationManager, including earlier ones.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun aMessageNotificationOpensItsConversation() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val peerId = "Ana0123456789_Ana0123456789-Ana0123456789QQ"
        app.repository.discoverPeer(peerId, "Ana")
        app.notifier.message(peerId, "Ana", "hello", prominent = false)

        // single() fails unless exactly one notification was posted.
        val intent = shadowOf(posted().single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(intent).use {
            // Waits up to 5 s for Ana's name; the Send button then shows the conversation screen
            // is open, not just a list.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Ana").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Send").assertExists()
        }
    }

    @Test fun aDisabledRequestAlertSwitchPostsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = app.identityManager.profile
        val dispatcher = IncomingNotificationDispatcher(app.repository, app.notifier)
        // Sets acceptingKnocks, the switch this test checks, then sends one friend request.
        fun friendRequestFrom(name: String, alerts: Boolean) = runBlocking {
            app.repository.setAcceptingKnocks(alerts)
            // Waits until the snapshot shows the new setting, so the dispatch sees it and not the
            // old one.
            app.repository.snapshot.first { it.acceptingKnocks == alerts }
            val id = UUID.randomUUID().toString()
            val body = JSONObject().put("requestId", id).put("message", "hi")
            // A new device each call, encrypting to this phone's key, so the request arrives as
            // from an unknown sender.
            val bytes = newDevice(name).codec.create(PacketType.FriendRequest, me.deviceId, body, id, recipientEncryptionPublicKey = me.encryptionPublicKey).bytes
            dispatcher.dispatch(app.repository.receive(app.protocolCodec.decode(bytes)))
        }

        friendRequestFrom("alice", alerts = false)
        // With alerts off the request is still received but posts nothing; with them on it posts
        // exactly one notification.
        assertEquals(0, posted().size)
        friendRequestFrom("bob", alerts = true)
        assertEquals(1, posted().size)
    }
}
