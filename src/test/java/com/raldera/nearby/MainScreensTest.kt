/*
 * Checks People, the person page, Messages, Settings and Readiness through MainActivity. Each test
 * seeds state through the app's repository, clicks through the UI, then reads back the outbox, the
 * repository snapshot or a settings store. Asynchronous results are polled with waitForText,
 * waitForSnapshot or waitUntil. The tall-phone qualifier keeps most controls visible without
 * scrolling.
 */
package com.raldera.nearby

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.raldera.nearby.backend.PacketType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

/** People, the person page, Messages, Settings and Readiness, each through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = TALL_PHONE)
class MainScreensTest {
    /**
     * Runs before the rule initialiser, because init blocks and initialisers run in declaration
     * order.
     */
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as OffgridApplication

    /**
     * The friend request must show as "Request sent" in the UI and be queued in the outbox as a
     * FriendRequest packet.
     */
    @Test
    fun peopleShowsAPeerAndItsPageSendsAFriendRequest() {
        val id = peerId('b')
        app.discover(id, "Bo Peer")
        rule.waitForText("Bo Peer")
        rule.onNodeWithText("Bo Peer").performClick()
        rule.onNodeWithText("Add friend").performClick()
        rule.waitForText("Request sent")
        assertTrue(app.store.pendingOutbox(id).any { it.type == PacketType.FriendRequest })
    }

    @Test
    fun messagesListsAConversationAndTheUnreadFilterHidesIt() {
        val id = peerId('c')
        app.discover(id, "Cy Chat")
        app.repository.sendMessage(id, "See you at the gate")
        rule.onNodeWithText("Messages").performClick()
        rule.waitForText("See you at the gate")
        rule.onNodeWithText("Unread").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("See you at the gate").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settingsChangesTheNameAndTheRelayUrlAndShowsAnInvalidUrlsError() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Device name")
        // The name field is found by its "Device name" label. Settings has two Save buttons: the
        // first saves the name, the last the relay URL, so onFirst and onLast depend on that
        // order.
        rule.onNodeWithText("Device name").performTextReplacement("Field phone")
        rule.onAllNodesWithText("Save").onFirst().performClick()
        rule.waitForSnapshot(app) { profile.displayName == "Field phone" }
        rule.onNodeWithTag("settings_list").performScrollToNode(hasTestTag("relay_server_url"))
        rule.onNodeWithTag("relay_server_url").performTextReplacement("https://relay.nearby.org")
        rule.onAllNodesWithText("Save").onLast().performClick()
        // The relay URL is checked at once after the click, while the name change is polled
        // through the snapshot.
        assertEquals("https://relay.nearby.org", app.relaySettingsStore.current.serverUrl)
        // An http URL must show the HTTPS error and leave the stored URL as it was.
        rule.onNodeWithTag("relay_server_url").performTextReplacement("http://relay.nearby.org")
        rule.onAllNodesWithText("Save").onLast().performClick()
        rule.onNodeWithText("Relay servers must use HTTPS").assertIsDisplayed()
        assertEquals("https://relay.nearby.org", app.relaySettingsStore.current.serverUrl)
    }

    @Test
    fun readinessShowsItsChecks() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Readiness opens from Settings; the last check is scrolled to because the list can be
        // longer than the screen.
        rule.onNodeWithText("Readiness check").performClick()
        rule.onNodeWithText("Allow nearby access").assertIsDisplayed()
        rule.onNodeWithTag("readiness_list").performScrollToNode(hasText("Send a test alert"))
        rule.onNodeWithText("Send a test alert").assertIsDisplayed()
    }
}
