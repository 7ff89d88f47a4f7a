/*
 * Renders the settings screen as one scrolling list of cards and turns each user action into a
 * call on a caller-supplied lambda. Apart from text drafts, a relay error message and a tap
 * counter, the screen keeps no settings state of its own. SettingsScreen reads hoisted values such
 * as readiness, transport state, UWB capability and relay settings, and picks labels, badges and
 * click targets from them. It builds its rows with the private SettingsToggleRow, SettingsLinkRow
 * and ThemeChoice helpers. The relay callbacks return a Result: a failure message is shown under
 * the server field, and a success value replaces the draft URL.
 */
package com.raldera.nearby.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FactCheck
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.DeveloperMode
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.LocationSearching
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.SettingsBrightness
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.ToggleOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.raldera.nearby.backend.LocalUwbCapability
import com.raldera.nearby.backend.ReadinessStatus
import com.raldera.nearby.backend.RelaySettings
import com.raldera.nearby.backend.TransportState
import com.raldera.nearby.ui.components.SectionHeader
import com.raldera.nearby.ui.components.SignalBadge
import com.raldera.nearby.ui.components.SignalCard
import com.raldera.nearby.ui.components.SignalLabel
import com.raldera.nearby.ui.theme.ThemeMode
import kotlin.Result

/**
 * Every parameter except the theme and back handlers has a default, so the screen renders with
 * only those three. The two relay defaults always return failures, so without real handlers,
 * toggling the relay or saving a URL shows "Relay settings are unavailable" under the server
 * field.
 */
@Composable
fun SettingsScreen(
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    profileName: String = "My phone",
    deviceId: String = "",
    transportState: TransportState = TransportState.Active,
    transportMessage: String? = null,
    friendAlerts: Boolean = true,
    nearbyAlerts: Boolean = true,
    requestAlerts: Boolean = true,
    uwbCapability: LocalUwbCapability = LocalUwbCapability(),
    appVersion: String = "",
    versionCode: Int = 0,
    readinessStatus: ReadinessStatus = ReadinessStatus(),
    relaySettings: RelaySettings = RelaySettings(enabled = false, serverUrl = "https://relay.invalid"),
    technicalUnlocked: Boolean = false,
    onProfileNameChange: (String) -> Unit = {},
    onFriendAlertsChange: (Boolean) -> Unit = {},
    onNearbyAlertsChange: (Boolean) -> Unit = {},
    onRequestAlertsChange: (Boolean) -> Unit = {},
    onRequestNearbyAccess: () -> Unit = {},
    onReadinessClick: () -> Unit = {},
    onRequestQuickSettingsTile: () -> Unit = {},
    onServiceEnabledChange: (Boolean) -> Unit = {},
    onRelayEnabledChange: (Boolean, String) -> Result<RelaySettings> = { _, _ ->
        Result.failure(IllegalStateException("Relay settings are unavailable"))
    },
    onRelayServerUrlChange: (String) -> Result<RelaySettings> = {
        Result.failure(IllegalStateException("Relay settings are unavailable"))
    },
    onTechnicalUnlock: () -> Unit = {},
    onTechnicalClick: () -> Unit = {},
) {
    // Used only to show the toasts in tapVersion.
    val context = LocalContext.current
    // Keyed on profileName, so when the saved name changes from outside, the draft resets to it
    // and any unsaved edit is dropped. Without the key the field would keep showing the old draft
    // after a save elsewhere.
    var editName by rememberSaveable(profileName) { mutableStateOf(profileName) }
    // Has no key, so the count survives recomposition and configuration changes. It is never reset
    // here, even after unlocking.
    var versionTapCount by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the stored server URL, so a successful save that returns a different, normalized
    // URL also restarts the draft from the stored value.
    var serverUrlDraft by rememberSaveable(relaySettings.serverUrl) { mutableStateOf(relaySettings.serverUrl) }
    // Holds the message of the last failed relay call. The server field shows it in place of its
    // hint, and any edit to the field clears it.
    var relayError by rememberSaveable { mutableStateOf<String?>(null) }

    // Seven taps on the version row unlock technical diagnostics.
    fun tapVersion() {
        // Once the caller reports the mode unlocked, taps change nothing and the counter stays
        // where it stopped.
        if (technicalUnlocked) return
        versionTapCount += 1
        // Starting from 0, the first tap gives 6 remaining and the seventh gives 0.
        val remaining = 7 - versionTapCount
        // Uses <= rather than ==, so while technicalUnlocked stays false, every tap past the
        // seventh calls onTechnicalUnlock and shows this toast again.
        if (remaining <= 0) {
            onTechnicalUnlock()
            Toast.makeText(context, "Technical diagnostics unlocked", Toast.LENGTH_SHORT).show()
            return
        }
        // Only the last three steps give feedback. Taps four, five and six show "3 more taps", "2
        // more taps" and "1 more tap"; the singular form comes from remaining == 1.
        if (remaining <= 3) {
            Toast.makeText(context, "$remaining more tap${if (remaining == 1) "" else "s"} for technical mode", Toast.LENGTH_SHORT).show()
        }
    }

    // The background is applied before the status-bar and navigation-bar insets, so the colour
    // also fills behind the system bars while the content stays clear of them.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("settings_list")
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .windowInsetsPadding(WindowInsets.navigationBars),
        contentPadding = PaddingValues(start = 22.dp, top = 8.dp, end = 22.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // Header row: the back button calls onBack directly and keeps no state.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Back",
                    )
                }
                Column(modifier = Modifier.padding(start = 4.dp)) {
                    SignalLabel("Preferences")
                    Text("Settings", style = MaterialTheme.typography.headlineMedium)
                }
            }
        }
        // The Reliability card groups readiness, the service switch, the tile request and request
        // alerts.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Reliability")
                SignalCard {
                    // This row always gets a badge ("Ready" or "Review"). Because SettingsLinkRow
                    // shows a badge in place of the chevron, no chevron appears even though the
                    // row is clickable.
                    SettingsLinkRow(
                        icon = Icons.AutoMirrored.Outlined.FactCheck,
                        title = "Readiness check",
                        supporting = if (readinessStatus.isReady) {
                            "Nearby, background service and alerts are ready"
                        } else {
                            "${readinessStatus.itemsNeedingAttention} checks need attention"
                        },
                        badge = if (readinessStatus.isReady) "Ready" else "Review",
                        onClick = onReadinessClick,
                    )
                    Spacer(Modifier.height(8.dp))
                    SettingsToggleRow(
                        icon = Icons.Outlined.PowerSettingsNew,
                        title = "Background service",
                        supporting = when {
                            // The checks run in order, so a disabled service reads "Off" whatever
                            // serviceRunning says. Only an enabled service that is not running
                            // gets the second text.
                            !readinessStatus.serviceEnabled -> "Off until you enable it again"
                            !readinessStatus.serviceRunning -> "Enabled, but not currently running"
                            else -> "Running discovery and message delivery"
                        },
                        checked = readinessStatus.serviceEnabled,
                        onCheckedChange = onServiceEnabledChange,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The fixed "Add" badge hides the chevron. Tapping only calls
                    // onRequestQuickSettingsTile.
                    SettingsLinkRow(
                        icon = Icons.Outlined.ToggleOn,
                        title = "Quick Settings tile",
                        supporting = "Add a one-tap Offgrid on/off control",
                        badge = "Add",
                        onClick = onRequestQuickSettingsTile,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The switch shows requestAlerts as passed in. Tapping hands the negated value
                    // to the callback, and the switch moves only once the caller feeds the new
                    // value back.
                    SettingsToggleRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = "Contact request alerts",
                        supporting = "Alert me when someone nearby wants to connect",
                        checked = requestAlerts,
                        onCheckedChange = onRequestAlertsChange,
                    )
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("This device")
                SignalCard {
                    // take(40) caps the name at 40 characters, so a longer paste is cut rather
                    // than rejected.
                    OutlinedTextField(
                        value = editName,
                        onValueChange = {
                            editName = it.take(40)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Device name") },
                        supportingText = { Text("Shown to nearby people") },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Save is enabled only for a non-blank draft whose trimmed form differs
                        // from profileName. The callback gets editName as typed, surrounding
                        // spaces included.
                        TextButton(
                            onClick = {
                                onProfileNameChange(editName)
                            },
                            enabled = editName.isNotBlank() && editName.trim() != profileName,
                        ) { Text("Save") }
                    }
                    Spacer(Modifier.height(14.dp))
                    // The title's when has no else branch, so it must cover every TransportState
                    // value. The supporting text prefers transportMessage and otherwise shows the
                    // first 10 characters of deviceId. The "Active" badge appears only in the
                    // Active state. The row is clickable, and shows a chevron, only in
                    // PermissionRequired, where tapping calls onRequestNearbyAccess; in every
                    // other state the click target is null.
                    SettingsLinkRow(
                        icon = Icons.Outlined.PhoneAndroid,
                        title = when (transportState) {
                            TransportState.Active -> "Nearby discovery active"
                            TransportState.Starting -> "Starting nearby discovery"
                            TransportState.PermissionRequired -> "Nearby access required"
                            TransportState.Error -> "Discovery needs attention"
                            TransportState.Stopped -> "Nearby discovery stopped"
                        },
                        supporting = transportMessage ?: "Device ${deviceId.take(10)}",
                        badge = "Active".takeIf { transportState == TransportState.Active },
                        onClick = onRequestNearbyAccess.takeIf {
                            transportState == TransportState.PermissionRequired
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    // Display only: with no onClick, the row is neither clickable nor given a
                    // chevron. Title and badge follow whether transport is Active.
                    SettingsLinkRow(
                        icon = Icons.Outlined.Share,
                        title = if (transportState == TransportState.Active) "Mesh relay active" else "Mesh relay ready",
                        supporting = "Carries pending messages between nearby phones",
                        badge = "On".takeIf { transportState == TransportState.Active },
                    )
                    Spacer(Modifier.height(8.dp))
                    // The UWB text is chosen by the first failing check, from hardware to
                    // permission to availability to readiness. For example, supported, permitted
                    // and available but not ready gives "Not available". Ready with azimuth gives
                    // "Distance + direction".
                    SettingsLinkRow(
                        icon = Icons.Outlined.LocationSearching,
                        title = "UWB finding",
                        supporting = when {
                            !uwbCapability.hardwareSupported -> "Not supported on this phone"
                            !uwbCapability.permissionGranted -> "Permission needed"
                            !uwbCapability.available -> "Turn on UWB"
                            uwbCapability.ready && uwbCapability.azimuthSupported -> "Distance + direction"
                            uwbCapability.ready -> "Distance only"
                            else -> "Not available"
                        },
                        badge = "Ready".takeIf { uwbCapability.ready },
                        onClick = onRequestNearbyAccess.takeIf {
                            // Tapping leads to the access request only when the hardware exists
                            // but permission is missing. Unsupported phones get no click target.
                            uwbCapability.hardwareSupported && !uwbCapability.permissionGranted
                        },
                    )
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader(
                    title = "Internet relay",
                    badge = if (relaySettings.enabled) "On" else "Off",
                )
                SignalCard {
                    // Sends the current draft URL along with the new flag, so enabling uses
                    // whatever is typed even if it was never saved. A failure's message becomes
                    // relayError. A success clears it, and so does a failure with a null message.
                    SettingsToggleRow(
                        icon = Icons.Outlined.Cloud,
                        title = "Use Internet relay",
                        supporting = "Adds a server route when Internet is available",
                        checked = relaySettings.enabled,
                        onCheckedChange = { enabled ->
                            val result = onRelayEnabledChange(enabled, serverUrlDraft)
                            relayError = result.exceptionOrNull()?.message
                            if (enabled) {
                                // Only on enabling is the draft replaced with the URL the caller
                                // returned. Disabling leaves the typed draft as it is.
                                result.getOrNull()?.let { serverUrlDraft = it.serverUrl }
                            }
                        },
                    )
                    Text(
                        text = "Nearby discovery and mesh keep working when this is off.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // take(240) caps the draft length. Clearing relayError on every edit means a
                    // stale error never sits under new input.
                    OutlinedTextField(
                        value = serverUrlDraft,
                        onValueChange = {
                            serverUrlDraft = it.take(240)
                            relayError = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("relay_server_url"),
                        label = { Text("Relay server") },
                        supportingText = { Text(relayError ?: "HTTPS server origin, without a path") },
                        isError = relayError != null,
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // The draft is normalized before comparing, so trailing spaces and
                        // trailing slashes alone do not enable Save. For example, the stored URL
                        // followed by "/ " trims to the stored URL plus "/" and then back to the
                        // stored URL, which leaves Save disabled. On save, a failure sets the
                        // error and a success replaces the draft with the returned URL.
                        TextButton(
                            onClick = {
                                val result = onRelayServerUrlChange(serverUrlDraft)
                                relayError = result.exceptionOrNull()?.message
                                result.getOrNull()?.let { serverUrlDraft = it.serverUrl }
                            },
                            enabled = serverUrlDraft.trim().trimEnd('/') != relaySettings.serverUrl,
                        ) { Text("Save") }
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Appearance")
                SignalCard {
                    Text(
                        "Choose how Signal Minimal appears on this device.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Builds one row for each ThemeMode entry. Exactly one row matches themeMode
                    // and is shown as selected.
                    ThemeMode.entries.forEach { option ->
                        ThemeChoice(
                            mode = option,
                            selected = themeMode == option,
                            onClick = { onThemeModeChange(option) },
                        )
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("Notification preview")
                SignalCard {
                    // Like the other toggles, these switches only reflect the passed flags and
                    // report the negated value on tap.
                    SettingsToggleRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = "Prominent friend alerts",
                        supporting = "Allow priority alerts for friends you choose",
                        checked = friendAlerts,
                        onCheckedChange = onFriendAlertsChange,
                    )
                    Spacer(Modifier.height(8.dp))
                    SettingsToggleRow(
                        icon = Icons.Outlined.PhoneAndroid,
                        title = "Nearby friend alerts",
                        supporting = "Notify when selected friends return to range",
                        checked = nearbyAlerts,
                        onCheckedChange = onNearbyAlertsChange,
                    )
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader("About")
                SignalCard {
                    SettingsLinkRow(
                        icon = Icons.Outlined.Palette,
                        title = "Signal Minimal",
                        supporting = "Offline Bluetooth + Wi-Fi messaging",
                        badge = "Active",
                    )
                    Spacer(Modifier.height(8.dp))
                    // The version row's click goes to tapVersion, which counts toward the unlock.
                    // The "Technical" badge appears only after unlocking and then replaces the
                    // chevron.
                    SettingsLinkRow(
                        icon = Icons.Outlined.Info,
                        title = "Offgrid $appVersion",
                        supporting = "Build $versionCode · store-and-forward mesh",
                        badge = "Technical".takeIf { technicalUnlocked },
                        onClick = ::tapVersion,
                    )
                    // The diagnostics entry exists only while the caller passes technicalUnlocked
                    // as true. Nothing in this screen sets that flag itself.
                    if (technicalUnlocked) {
                        Spacer(Modifier.height(8.dp))
                        SettingsLinkRow(
                            icon = Icons.Outlined.DeveloperMode,
                            title = "Technical diagnostics",
                            supporting = "Live radio, connections, mesh, logs and tools",
                            badge = "Unlocked",
                            onClick = onTechnicalClick,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one theme option as a full-width radio row. Selection comes from the caller, and a tap
 * only calls onClick. The icon and description are chosen by exhaustive whens, so a new ThemeMode
 * value needs a branch in both.
 */
@Composable
private fun ThemeChoice(mode: ThemeMode, selected: Boolean, onClick: () -> Unit) {
    val icon = when (mode) {
        ThemeMode.System -> Icons.Outlined.SettingsBrightness
        ThemeMode.Light -> Icons.Outlined.LightMode
        ThemeMode.Dark -> Icons.Outlined.DarkMode
    }
    // selectable with Role.RadioButton makes the whole row the single target for touch and
    // accessibility. clip comes before it so the press ripple follows the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's pill and tint switch to the primary colours when the option is selected.
        Surface(
            shape = RoundedCornerShape(50),
            color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(9.dp),
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Shows the enum constant's name as written, such as "System", as the option title.
            Text(mode.name, style = MaterialTheme.typography.labelLarge)
            Text(
                when (mode) {
                    ThemeMode.System -> "Follow the phone setting"
                    ThemeMode.Light -> "Warm paper and crisp ink"
                    ThemeMode.Dark -> "Graphite surfaces and soft white"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // With a null onClick and cleared semantics, the radio button is drawn only. Without this,
        // accessibility services would report a second, separate radio control next to the row.
        RadioButton(selected = selected, onClick = null, modifier = Modifier.clearAndSetSemantics {})
    }
}

/**
 * Draws a settings row whose whole width toggles a value the caller owns. The row never flips
 * itself; it shows checked and reports the requested new value.
 */
@Composable
private fun SettingsToggleRow(
    icon: ImageVector,
    title: String,
    supporting: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable passes !checked to onCheckedChange, so a row showing true asks for false.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 8.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(
                supporting,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The switch is only a visual echo of the row. A null callback and cleared semantics keep
        // it from taking its own taps or being announced twice.
        Switch(checked = checked, onCheckedChange = null, modifier = Modifier.clearAndSetSemantics {})
    }
}

/**
 * Draws an icon, title and supporting-text row that can carry a trailing badge and can be
 * clickable.
 */
@Composable
private fun SettingsLinkRow(
    icon: ImageVector,
    title: String,
    supporting: String,
    badge: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Without a click handler, the row gets no clickable modifier, so it has no ripple and no
    // click role.
    val modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The clickable part comes before the padding, so the press area and ripple include the
    // vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(
                supporting,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A badge takes precedence: the chevron is drawn only for clickable rows without a badge.
        // Rows with neither show nothing trailing.
        if (badge != null) {
            SignalBadge(badge, Modifier, true)
        } else if (onClick != null) {
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }
}
