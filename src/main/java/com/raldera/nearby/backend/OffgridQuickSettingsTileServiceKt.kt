@file:JvmName("OffgridQuickSettingsTileServiceKt")

package com.raldera.nearby.backend

fun offgridTileMode(
    running: Boolean,
    enabled: Boolean,
    permissionsGranted: Boolean,
): OffgridTileMode = when {
    // Order matters: disabled beats missing permissions, which beats running. A disabled service
    // with no permissions shows Stopped.
    !enabled -> OffgridTileMode.Stopped
    !permissionsGranted -> OffgridTileMode.SetupRequired
    running -> OffgridTileMode.Active
    else -> OffgridTileMode.NotRunning
}
