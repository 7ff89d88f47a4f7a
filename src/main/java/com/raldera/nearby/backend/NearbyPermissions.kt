/*
 * Lists the runtime permissions the nearby features need on the running API level and checks
 * whether they are granted. Transport permissions grow with the API level. UWB is added to the
 * initial request only when the device reports the UWB feature, and the diagnostic set also adds
 * notifications and audio recording. The has-checks call all() over these lists, so on levels
 * where a list is empty they return true.
 */
package com.raldera.nearby.backend

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object NearbyPermissions {
    private const val NearbyWifiDevices = "android.permission.NEARBY_WIFI_DEVICES"

    private const val UwbRanging = "android.permission.UWB_RANGING"

    private const val AccessLocalNetwork = "android.permission.ACCESS_LOCAL_NETWORK"

    fun transportPermissions(): Array<String> = transportPermissionsForApi(Build.VERSION.SDK_INT)

    /**
     * Takes the level as a parameter so the list can be computed for any level, not just the
     * device's. For example, level 31 yields coarse and fine location plus the three Bluetooth
     * permissions. Level 33 adds nearby Wi-Fi devices, and 37 and above adds local network access.
     */
    internal fun transportPermissionsForApi(apiLevel: Int): Array<String> = buildList {
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (apiLevel >= Build.VERSION_CODES.Q) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (apiLevel >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_SCAN)
        }
        if (apiLevel >= Build.VERSION_CODES.TIRAMISU) add(NearbyWifiDevices)
        if (apiLevel >= 37) add(AccessLocalNetwork)
    }.toTypedArray()

    fun notificationPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyArray()
    }

    fun initialRequestPermissions(context: Context): Array<String> {
        // takeIf gives null on devices without the UWB feature, orEmpty turns that into no
        // permissions, and distinct drops repeats from the merge.
        return (transportPermissions() + uwbPermissions().takeIf {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_UWB)
        }.orEmpty()).distinct().toTypedArray()
    }

    fun diagnosticPermissions(context: Context): Array<String> {
        // RECORD_AUDIO appears only in this diagnostic set, not in the initial request.
        return (initialRequestPermissions(context) + notificationPermissions() + Manifest.permission.RECORD_AUDIO)
            .distinct()
            .toTypedArray()
    }

    fun uwbPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(UwbRanging)
    } else {
        emptyArray()
    }

    /**
     * Checks transport permissions only; UWB and notifications have their own checks, so true here
     * says nothing about them.
     */
    fun hasTransportPermissions(context: Context): Boolean = transportPermissions().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasNotificationPermission(context: Context): Boolean = notificationPermissions().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasUwbPermission(context: Context): Boolean = uwbPermissions().all { permission ->
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
