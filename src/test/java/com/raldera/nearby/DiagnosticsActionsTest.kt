/*
 * Each test reaches technical diagnostics through openTab, runs one action and checks its result.
 * The result is read from a toast, from a report file under cacheDir/diagnostics, or from
 * app.diagnostics and the settings stores. Toasts are polled for up to ten seconds because the
 * actions finish asynchronously.
 */
package com.raldera.nearby

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import standin.keystore.AndroidKeyStoreStandIn

/** Technical diagnostics, unlocked by seven taps on the version in Settings, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = TALL_PHONE)
class DiagnosticsActionsTest {
    /**
     * Runs before the rule initialiser, by Kotlin's declaration order.
     */
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as OffgridApplication

    /**
     * The order matters: wait for "Device name" so Settings is loaded, scroll to the version row,
     * tap it seven times, and only then scroll to the "Technical diagnostics" entry those taps
     * reveal before opening the tab.
     */
    private fun openTab(tab: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Device name")
        rule.onNodeWithTag("settings_list").performScrollToNode(hasText("Offgrid 0.10.0"))
        repeat(7) { rule.onNodeWithText("Offgrid 0.10.0").performClick() }
        rule.onNodeWithTag("settings_list").performScrollToNode(hasText("Technical diagnostics"))
        rule.onNodeWithText("Technical diagnostics").performClick()
        rule.onNodeWithText(tab).performClick()
    }

    /**
     * Only the latest toast is compared, so a later toast with other text hides the expected one.
     */
    private fun waitForToast(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun exportWritesARedactedReportUnderTheSharedPath() {
        val id = peerId('e')
        app.discover(id, "Eve Peer")
        // The message text and this device's public key are markers; the report must contain
        // neither.
        app.repository.sendMessage(id, "secret meeting point")
        openTab("Tools")
        rule.onNodeWithText("Export report").performClick()
        val directory = File(app.cacheDir, "diagnostics")
        // listFiles() returns null while the directory is missing, and orEmpty() treats that as no
        // files yet.
        rule.waitUntil(10_000) { directory.listFiles().orEmpty().isNotEmpty() }
        // single() requires exactly one report file.
        val report = directory.listFiles()!!.single().readText()
        assertFalse(report.contains("secret meeting point"))
        assertFalse(report.contains(app.repository.profile.publicKey))
    }

    @Test
    fun theIntegrityCheckReportsOkOnFreshDatabases() {
        openTab("Tools")
        rule.onNodeWithText("Integrity check").performClick()
        waitForToast("All databases passed")
        assertTrue(app.diagnostics.lastIntegrity.value!!.healthy)
    }

    @Test
    fun clearEventsEmptiesTheListOnlyAfterConfirming() {
        openTab("Events")
        rule.onNodeWithText("Clear events").performClick()
        // The first click only asks for confirmation, so the events stay. The check also needs at
        // least one event logged before the click.
        assertTrue(app.diagnostics.events.value.isNotEmpty())
        rule.onNodeWithText("Clear").performClick()
        rule.waitUntil(5_000) { app.diagnostics.events.value.isEmpty() }
    }

    @Test
    fun anActionWithNoRunningTransportSaysSo() {
        openTab("Tools")
        // No transport is started in this test, so the action must report that instead of acting.
        rule.onNodeWithText("Restart advertising").performClick()
        waitForToast("Nearby service is not running")
    }

    @Test
    fun hidingTechnicalModeAfterConfirmingReturnsToALockedSettings() {
        openTab("Tools")
        rule.onNodeWithText("Hide technical mode").performClick()
        rule.onNodeWithText("Hide").performClick()
        rule.waitForText("Device name")
        rule.onNodeWithTag("settings_list").performScrollToNode(hasText("Offgrid 0.10.0"))
        // With the version row scrolled into view, no "Technical diagnostics" entry may be left.
        rule.onAllNodesWithText("Technical diagnostics").assertCountEquals(0)
    }

    @Test
    fun theToolsTabSwitchesTheCallRangeTest() {
        openTab("Tools")
        // onNode needs exactly one toggleable node on the Tools tab; two or none fail.
        rule.onNode(isToggleable()).performClick()
        assertTrue(app.callRangeTestSettingsStore.current.enabled)
    }
}
