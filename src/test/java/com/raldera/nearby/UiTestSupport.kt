package com.raldera.nearby

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.raldera.nearby.backend.BackendSnapshot
import com.raldera.nearby.backend.PacketType
import com.raldera.nearby.backend.WireEnvelope
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** A screen tall enough that each page's controls are laid out without scrolling. */
internal const val TALL_PHONE = "w411dp-h1600dp"

/** A peer device id as the app forms them: 32 bytes in 43 URL-safe characters, the last one's spare bits zero. */
internal fun peerId(c: Char) = c.toString().repeat(42) + "A"

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForSnapshot(app: OffgridApplication, check: BackendSnapshot.() -> Boolean) =
    waitUntil(10_000) { app.repository.snapshot.value.check() }

internal fun OffgridApplication.discover(id: String, name: String) {
    repository.discoverPeer(id, name)
    runBlocking { repository.refreshAndAwait() }
}

/** Stores a packet as if this peer had sent it directly; the protocol layer is the transport's. */
internal fun OffgridApplication.receiveFrom(id: String, name: String, type: PacketType, body: JSONObject) {
    body.put("displayName", name)
    val envelope = WireEnvelope(1, UUID.randomUUID().toString(), type, id, repository.profile.deviceId,
        System.currentTimeMillis(), body.toString(), "")
    store.receive(envelope, body, repository.profile.deviceId, System.currentTimeMillis())
    runBlocking { repository.refreshAndAwait() }
}

/** Opens a conversation as a user does: from its row in Messages, or else through the person's page. */
internal fun ComposeTestRule.openConversation(name: String, fromMessages: Boolean) {
    if (fromMessages) {
        onNodeWithText("Messages").performClick()
        waitForText(name)
        onAllNodesWithText(name).onFirst().performClick()
    } else {
        waitForText(name)
        onNodeWithText(name).performClick()
        onNodeWithText("Message").performClick()
    }
}
