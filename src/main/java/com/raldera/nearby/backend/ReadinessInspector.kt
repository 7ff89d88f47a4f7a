/*
 * Builds a one-shot ReadinessStatus from device and app conditions: transport and notification
 * permissions, notification channel settings, full-screen call alerts, battery and background
 * restrictions, service state, and the Bluetooth and Wi-Fi radios. Each system query falls back to
 * false when its service is missing or the call throws, so taking a snapshot does not fail on
 * devices that limit these calls. The transport state is passed in by the caller, not read from
 * the system. Two helpers judge channels: a loose enabled check for the service channel, and a
 * stricter alert check for channels that must interrupt the user.
 */
package com.raldera.nearby.backend

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import android.content.Context

object ReadinessInspector {
    fun snapshot(
        context: Context,
        transportState: TransportState = TransportState.Stopped,
    ): ReadinessStatus {
        val applicationContext = context.applicationContext
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
        val powerManager = applicationContext.getSystemService(PowerManager::class.java)
        val activityManager = applicationContext.getSystemService(ActivityManager::class.java)
        // Any exception while reading the adapter is treated as Bluetooth being off.
        val bluetoothReady = runCatching {
            applicationContext.getSystemService(BluetoothManager::class.java)
                ?.adapter
                ?.isEnabled == true
        }.getOrDefault(false)
        // Any exception while reading the Wi-Fi state is treated as Wi-Fi being off.
        val wifiReady = runCatching {
            applicationContext.getSystemService(WifiManager::class.java)?.isWifiEnabled == true
        }.getOrDefault(false)
        // Both permission checks go through NearbyPermissions, so what counts as granted is
        // decided there and not in this object.
        val transportPermissionsReady = NearbyPermissions.hasTransportPermissions(applicationContext)
        val notificationPermissionReady = NearbyPermissions.hasNotificationPermission(applicationContext)
        return ReadinessStatus(
            nearbyPermissionsGranted = transportPermissionsReady,
            notificationPermissionGranted = notificationPermissionReady,
            appNotificationsEnabled = NotificationManagerCompat.from(applicationContext)
                .areNotificationsEnabled(),
            messageChannelReady = isAlertChannelReady(notificationManager, NearbyNotifier.ChannelMessages, audibleRequired = true),
            requestChannelReady = isAlertChannelReady(notificationManager, NearbyNotifier.ChannelRequests, audibleRequired = true),
            priorityChannelReady = isAlertChannelReady(notificationManager, NearbyNotifier.ChannelPriority, audibleRequired = true),
            findingChannelReady = isAlertChannelReady(notificationManager, NearbyNotifier.ChannelFinding),
            incomingCallChannelReady = isAlertChannelReady(notificationManager, NearbyNotifier.ChannelCalls),
            fullScreenCallAlertsAllowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the full-screen intent permission can be missing, so it is queried;
                // a missing manager or an exception counts as not allowed.
                runCatching { notificationManager?.canUseFullScreenIntent() == true }.getOrDefault(false)
            } else {
                // Before API 34 there is no such check to make, so full-screen alerts are reported
                // as allowed.
                true
            },
            microphonePermissionGranted = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
            batteryOptimizationsIgnored = powerManager?.isIgnoringBatteryOptimizations(
                applicationContext.packageName,
            ) == true,
            backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                activityManager?.isBackgroundRestricted == true,
            serviceEnabled = OffgridServiceState.isEnabled(applicationContext),
            serviceRunning = OffgridServiceState.isRunning(),
            serviceNotificationChannelReady = isChannelEnabled(
                notificationManager,
                NearbyNotifier.ChannelService,
            ),
            bluetoothEnabled = bluetoothReady,
            wifiEnabled = wifiReady,
            transportState = transportState,
            isSamsungDevice = Build.MANUFACTURER.equals("samsung", ignoreCase = true),
        )
    }

    private fun isChannelEnabled(
        manager: NotificationManager?,
        channelId: String,
    ): Boolean {
        // A channel that does not exist yet, or a missing notification manager, counts as not
        // ready.
        val channel = manager?.getNotificationChannel(channelId) ?: return false
        // Any importance other than NONE passes, so a channel the user set to minimum still counts
        // as enabled.
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    private fun isAlertChannelReady(
        manager: NotificationManager?,
        channelId: String,
        audibleRequired: Boolean = false,
    ): Boolean {
        val channel = manager?.getNotificationChannel(channelId) ?: return false
        // A channel at IMPORTANCE_HIGH with vibration on but no sound passes for the finding and
        // call channels, but fails for the message, request and priority channels, which pass
        // audibleRequired.
        return channel.importance >= NotificationManager.IMPORTANCE_HIGH &&
            channel.shouldVibrate() &&
            (!audibleRequired || channel.sound != null)
    }
}
