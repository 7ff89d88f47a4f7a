/*
 * Immutable record of build identity, device and OS details, radio and settings flags, process
 * uptime, free storage, and a map from permission name to whether it is granted.
 */
package com.raldera.nearby.backend

data class DiagnosticSystemSnapshot(
    val appVersion: String,
    val versionCode: Long,
    val buildType: String,
    val gitCommit: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val androidVersion: String,
    val apiLevel: Int,
    val googlePlayServicesVersion: String,
    val processUptimeMillis: Long,
    val bluetoothEnabled: Boolean,
    val wifiEnabled: Boolean,
    val locationEnabled: Boolean,
    val notificationsEnabled: Boolean,
    val ignoringBatteryOptimizations: Boolean,
    val freeStorageBytes: Long,
    val permissions: Map<String, Boolean>
)
