/*
 * Renders a stateless checklist of device conditions from one ReadinessStatus snapshot and sends
 * each unresolved item to a callback supplied by the caller. Every title, supporting line, badge
 * and click target is chosen from readiness fields on each recomposition, so rows change only when
 * the caller passes a new status. Each check is drawn by ReadinessRow. That function turns a
 * nullable ready flag into a Ready or Fix badge, or into a chevron for action rows, and makes a
 * row tappable only when it gets a callback. Permission prompts and settings screens are opened by
 * the caller through those callbacks, not here.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.LocationSearching
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.raldera.nearby.backend.ReadinessStatus
import com.raldera.nearby.backend.TransportState
import com.raldera.nearby.ui.components.SectionHeader
import com.raldera.nearby.ui.components.SignalBadge
import com.raldera.nearby.ui.components.SignalCard
import com.raldera.nearby.ui.components.SignalLabel

/**
 * Takes one callback per action. The screen only decides which callback each row uses, so renaming
 * or merging parameters means checking every when block below. onBack also serves as the action
 * for the background-service row when the service is disabled or not running.
 */
@Composable
fun ReadinessScreen(
    readiness: ReadinessStatus,
    onBack: () -> Unit,
    onRequestNearbyAccess: () -> Unit,
    onRequestNotificationAccess: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenMessageAlertSettings: () -> Unit,
    onOpenRequestAlertSettings: () -> Unit,
    onOpenPriorityAlertSettings: () -> Unit,
    onOpenFindingAlertSettings: () -> Unit,
    onOpenServiceStatusSettings: () -> Unit,
    onOpenCallAlertSettings: () -> Unit,
    onOpenRadioSettings: () -> Unit,
    onRequestMicrophoneAccess: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onTestAlert: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The screen is one lazy list with two items: the header and a single card holding every
    // check. The readiness_list test tag lets UI tests find the list. Status-bar and
    // navigation-bar insets keep the header and the last row clear of system bars.
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("readiness_list").background(MaterialTheme.colorScheme.background).statusBarsPadding().windowInsetsPadding(WindowInsets.navigationBars),
        contentPadding = PaddingValues(start = 22.dp, top = 8.dp, end = 22.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ReadinessScreenSingletons.backIcon)
                Column(Modifier.padding(start = 4.dp)) {
                    SignalLabel("Device checks")
                    Text("Readiness check", style = MaterialTheme.typography.headlineMedium)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SectionHeader(
                    title = "Reachability and alerts",
                    status = if (readiness.isReady) "Ready" else "${readiness.itemsNeedingAttention} to fix"
                )
                SignalCard {
                    Text(
                        if (readiness.isReady) {
                            "This phone is ready to stay reachable and show prominent alerts."
                        } else {
                            "Review the items below before relying on Offgrid away from home."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(14.dp))
                    // Once permission is granted, onClick is null, so ReadinessRow attaches no
                    // click handler and the row becomes purely informational.
                    ReadinessRow(
                        icon = Icons.Outlined.Share,
                        title = if (readiness.nearbyPermissionsGranted) "Nearby access allowed" else "Allow nearby access",
                        supporting = if (readiness.nearbyPermissionsGranted) "Android permissions are available" else "Required for local discovery and mesh links",
                        ready = readiness.nearbyPermissionsGranted,
                        onClick = if (readiness.nearbyPermissionsGranted) null else onRequestNearbyAccess
                    )
                    ReadinessRow(
                        icon = Icons.Outlined.Share,
                        title = when {
                            // Branch order sets priority. A permission problem beats radio state,
                            // and Bluetooth being off beats transport state. So a stopped
                            // transport with Bluetooth off reads "Turn on Bluetooth". Any
                            // transport state not named here falls through to "Nearby discovery
                            // stopped".
                            !readiness.nearbyPermissionsGranted || readiness.transportState == TransportState.PermissionRequired -> "Nearby access required"
                            !readiness.bluetoothEnabled -> "Turn on Bluetooth"
                            readiness.transportState == TransportState.Active -> "Nearby discovery active"
                            readiness.transportState == TransportState.Starting -> "Nearby discovery is starting"
                            readiness.transportState == TransportState.Error -> "Nearby discovery needs attention"
                            else -> "Nearby discovery stopped"
                        },
                        supporting = when {
                            // This follows the same priority as the title but splits the Bluetooth
                            // case by Wi-Fi. With both radios off it shows "Bluetooth and Wi-Fi
                            // are off"; with only Bluetooth off it mentions that Wi-Fi is on.
                            // Unlike the title, Error shares the final fallback line with every
                            // other unmatched state.
                            !readiness.nearbyPermissionsGranted || readiness.transportState == TransportState.PermissionRequired -> "Grant nearby access so Offgrid can check and use the radios"
                            !readiness.bluetoothEnabled && !readiness.wifiEnabled -> "Bluetooth and Wi-Fi are off"
                            !readiness.bluetoothEnabled -> "Bluetooth is required; Wi-Fi is on"
                            readiness.transportState == TransportState.Active && readiness.wifiEnabled -> "Bluetooth and Wi-Fi radios are on"
                            readiness.transportState == TransportState.Active -> "Bluetooth is on; Wi-Fi is off"
                            readiness.transportState == TransportState.Starting -> "Offgrid is starting local discovery"
                            else -> "The live Nearby transport is not active"
                        },
                        ready = readiness.nearbyRuntimeReady,
                        onClick = when {
                            // Only the permission and Bluetooth cases get an action. For Starting,
                            // Active, Error or a stopped transport, the row shows its
                            // nearbyRuntimeReady badge but tapping does nothing.
                            !readiness.nearbyPermissionsGranted || readiness.transportState == TransportState.PermissionRequired -> onRequestNearbyAccess
                            !readiness.bluetoothEnabled -> onOpenRadioSettings
                            else -> null
                        }
                    )
                    // While the runtime permission is missing, a tap requests it. Once it is
                    // granted, the same row opens notification settings instead, which covers app
                    // notifications being disabled. The row stays clickable even when ready.
                    ReadinessRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = if (readiness.notificationAccessReady) "Notifications allowed" else "Allow notifications",
                        supporting = when {
                            !readiness.notificationPermissionGranted -> "Android permission is missing"
                            !readiness.appNotificationsEnabled -> "Alerts are disabled in Android settings"
                            else -> "Offgrid can show alerts"
                        },
                        ready = readiness.notificationAccessReady,
                        onClick = if (readiness.notificationPermissionGranted) onOpenNotificationSettings else onRequestNotificationAccess
                    )
                    // The channel rows below share one pattern. A single flag picks both the badge
                    // and the supporting text, and the row always opens its own settings callback,
                    // even when it is already ready.
                    ReadinessRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = "Message alerts",
                        supporting = if (readiness.messageChannelReady) "Loud alerts and vibration are enabled" else "Turn on sound, pop-ups and vibration",
                        ready = readiness.messageChannelReady,
                        onClick = onOpenMessageAlertSettings
                    )
                    ReadinessRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = "Friend requests and knocks",
                        supporting = if (readiness.requestChannelReady) "Sound and vibration are enabled" else "Request alert settings need attention",
                        ready = readiness.requestChannelReady,
                        onClick = onOpenRequestAlertSettings
                    )
                    ReadinessRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = "Priority friend alerts",
                        supporting = if (readiness.priorityChannelReady) "Distinct priority vibration is enabled" else "Priority alert settings need attention",
                        ready = readiness.priorityChannelReady,
                        onClick = onOpenPriorityAlertSettings
                    )
                    ReadinessRow(
                        icon = Icons.Outlined.LocationSearching,
                        title = "Find requests",
                        supporting = if (readiness.findingChannelReady) "Find request vibration is enabled" else "Find request alert settings need attention",
                        ready = readiness.findingChannelReady,
                        onClick = onOpenFindingAlertSettings
                    )
                    // The channel flag is checked before the full-screen permission, so with both
                    // missing the user is first asked to turn on call alerts. The badge comes from
                    // the separate incomingCallAlertsReady field, not from either of these flags.
                    ReadinessRow(
                        icon = Icons.Outlined.PhoneAndroid,
                        title = "Incoming call alerts",
                        supporting = when {
                            !readiness.incomingCallChannelReady -> "Turn on call alerts and vibration"
                            !readiness.fullScreenCallAlertsAllowed -> "Allow calls over the lock screen"
                            else -> "Distinct call vibration is enabled"
                        },
                        ready = readiness.incomingCallAlertsReady,
                        onClick = onOpenCallAlertSettings
                    )
                    // This mirrors the nearby-permission row: once granted, onClick is null and
                    // the row is not tappable.
                    ReadinessRow(
                        icon = Icons.Outlined.PhoneAndroid,
                        title = "Microphone for calls",
                        supporting = if (readiness.microphonePermissionGranted) "Ready to answer and place calls" else "Allow microphone access for voice calls",
                        ready = readiness.microphonePermissionGranted,
                        onClick = if (readiness.microphonePermissionGranted) null else onRequestMicrophoneAccess
                    )
                    ReadinessRow(
                        icon = Icons.Outlined.PhoneAndroid,
                        title = "Background operation",
                        supporting = when {
                            // backgroundRestricted is checked first, so a restricted app shows
                            // that message even when battery optimizations are also still applied.
                            // The row always opens battery settings.
                            readiness.backgroundRestricted -> "Android has restricted Offgrid in the background"
                            !readiness.batteryOptimizationsIgnored -> "Allow unrestricted battery use"
                            else -> "Battery optimization is disabled for Offgrid"
                        },
                        ready = readiness.backgroundReady,
                        onClick = onOpenBatterySettings
                    )
                    // The extra battery hint appears only when isSamsungDevice is true and
                    // backgroundReady is false. Its 38 dp start padding lines it up with the row
                    // text: the 24 dp default icon width plus the row's 14 dp text padding.
                    if (readiness.isSamsungDevice && !readiness.backgroundReady) {
                        Text(
                            "Samsung: also add Offgrid to Never sleeping apps in Battery settings.",
                            modifier = Modifier.padding(start = 38.dp, top = 4.dp, bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    ReadinessRow(
                        icon = Icons.Outlined.Share,
                        title = when {
                            // The checks run in order: enabled, then notification channel, then
                            // running. Example: a disabled service with a hidden channel shows
                            // only "Background service is off" until it is enabled.
                            !readiness.serviceEnabled -> "Background service is off"
                            !readiness.serviceNotificationChannelReady -> "Service status is hidden"
                            !readiness.serviceRunning -> "Background service is not running"
                            else -> "Background service is running"
                        },
                        supporting = when {
                            !readiness.serviceEnabled -> "Go back and enable Background service"
                            !readiness.serviceNotificationChannelReady -> "Turn on the Nearby discovery notification"
                            !readiness.serviceRunning -> "Return to Settings and restart the service"
                            else -> "Visible status and automatic restart are enabled"
                        },
                        ready = readiness.backgroundServiceReady,
                        onClick = when {
                            // The disabled and not-running cases both go back through onBack,
                            // matching the supporting text that sends the user to the previous
                            // screen. Only the hidden-channel case opens a settings callback.
                            !readiness.serviceEnabled -> onBack
                            !readiness.serviceNotificationChannelReady -> onOpenServiceStatusSettings
                            !readiness.serviceRunning -> onBack
                            else -> null
                        }
                    )
                    // ready is null, so this row shows a chevron instead of a badge, marking it as
                    // an action rather than a check.
                    ReadinessRow(
                        icon = Icons.Outlined.NotificationsActive,
                        title = "Send a test alert",
                        supporting = "Show a real Offgrid message alert now",
                        ready = null,
                        onClick = onTestAlert
                    )
                }
            }
        }
    }
}

/**
 * Lays out one checklist row: a leading icon, a title and supporting line filling the remaining
 * width, and a trailing indicator chosen from ready and onClick.
 */
@Composable
private fun ReadinessRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    supporting: String,
    ready: Boolean?,
    onClick: (() -> Unit)?
) {
    // Non-actionable rows get the plain Modifier, so they show no ripple and expose no click
    // semantics to accessibility services.
    val clickable = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // The clickable modifier is applied before the vertical padding, so the touch and ripple area
    // includes the 8 dp padding above and below the content.
    Row(
        modifier = Modifier.fillMaxWidth().then(clickable).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so accessibility services read only the title and
        // supporting text.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // weight(1f) gives the text column all space left after the icon and trailing indicator,
        // which pushes the badge to the row's end.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(supporting, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // true and false both draw an inverse badge and differ only in label. With null, a chevron
        // is drawn only when a callback exists, so a null-ready row without onClick has no
        // trailing element.
        when (ready) {
            true -> SignalBadge("Ready", inverse = true)
            false -> SignalBadge("Fix", inverse = true)
            null -> if(onClick != null) Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        }
    }
}
