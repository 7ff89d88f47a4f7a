package com.raldera.nearby

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.raldera.nearby.backend.BackendSnapshot
import com.raldera.nearby.backend.PacketType
import com.raldera.nearby.backend.WireEnvelope
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** A peer device id as the app forms them: 43 URL-safe characters. */
internal fun peerId(c: Char) = c.toString().repeat(43)

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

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

/** Delivers an intent as a notification or the tile does to the running MainActivity. */
internal fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>.openRoute(route: String) {
    val intent = android.content.Intent(activity, MainActivity::class.java).putExtra("offgrid.route", route)
    runOnUiThread {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    }
}
