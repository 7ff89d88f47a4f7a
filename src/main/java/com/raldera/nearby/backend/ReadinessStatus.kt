/*
 * Snapshots permission, notification-channel, service, radio and transport flags and groups them
 * into composite readiness checks. Every flag defaults to false and transport to Stopped, so a
 * default instance is not ready. isReady and itemsNeedingAttention evaluate the same eleven
 * conditions.
 */
package com.raldera.nearby.backend

data class ReadinessStatus(
    val nearbyPermissionsGranted: Boolean = false,
    val notificationPermissionGranted: Boolean = false,
    val appNotificationsEnabled: Boolean = false,
    val messageChannelReady: Boolean = false,
    val requestChannelReady: Boolean = false,
    val priorityChannelReady: Boolean = false,
    val findingChannelReady: Boolean = false,
    val incomingCallChannelReady: Boolean = false,
    val fullScreenCallAlertsAllowed: Boolean = false,
    val microphonePermissionGranted: Boolean = false,
    val batteryOptimizationsIgnored: Boolean = false,
    val backgroundRestricted: Boolean = false,
    val serviceEnabled: Boolean = false,
    val serviceRunning: Boolean = false,
    val serviceNotificationChannelReady: Boolean = false,
    val bluetoothEnabled: Boolean = false,
    val wifiEnabled: Boolean = false,
    val transportState: TransportState = TransportState.Stopped,
    val isSamsungDevice: Boolean = false,
) {
    val notificationAccessReady: Boolean
        get() = notificationPermissionGranted && appNotificationsEnabled

    /**
     * A true backgroundRestricted fails this check even when battery optimizations are ignored.
     */
    val backgroundReady: Boolean
        get() = batteryOptimizationsIgnored && !backgroundRestricted

    val incomingCallAlertsReady: Boolean
        get() = incomingCallChannelReady && fullScreenCallAlertsAllowed

    /**
     * Bluetooth alone is not enough; any transport state other than Active fails this. Neither
     * wifiEnabled nor isSamsungDevice affects any readiness check.
     */
    val nearbyRuntimeReady: Boolean
        get() = bluetoothEnabled && transportState == TransportState.Active

    val backgroundServiceReady: Boolean
        get() = serviceEnabled && serviceRunning && serviceNotificationChannelReady

    val isReady: Boolean
        get() =
            nearbyPermissionsGranted &&
                nearbyRuntimeReady &&
                notificationAccessReady &&
                messageChannelReady &&
                requestChannelReady &&
                priorityChannelReady &&
                findingChannelReady &&
                incomingCallAlertsReady &&
                microphonePermissionGranted &&
                backgroundReady &&
                backgroundServiceReady

    /**
     * Counts failed conditions from the same list as isReady, so isReady is true exactly when this
     * is 0; a default instance gives 11. Changing one list without the other breaks that match.
     */
    val itemsNeedingAttention: Int
        get() = listOf(
            nearbyPermissionsGranted,
            nearbyRuntimeReady,
            notificationAccessReady,
            messageChannelReady,
            requestChannelReady,
            priorityChannelReady,
            findingChannelReady,
            incomingCallAlertsReady,
            microphonePermissionGranted,
            backgroundReady,
            backgroundServiceReady,
        ).count { !it }
}
