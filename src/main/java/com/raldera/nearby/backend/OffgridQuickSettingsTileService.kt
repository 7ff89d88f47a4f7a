/*
 * Shows a Quick Settings tile that turns the Nearby service's enabled flag on and off. A click on
 * a locked, secure device goes through unlockAndRun first. The click then flips on the stored
 * flag, starting or stopping the service, and redraws the tile. The active or inactive state comes
 * from the enabled flag alone, while the text comes from offgridTileMode, which combines the
 * running flag, the enabled flag and transport permissions. Other code asks for a redraw through
 * requestStateRefresh, which OffgridServiceState.setEnabled and markRunning both call.
 */
package com.raldera.nearby.backend

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.service.quicksettings.PendingIntentActivityWrapper
import androidx.core.service.quicksettings.TileServiceCompat
import com.raldera.nearby.MainActivity
import com.raldera.nearby.OffgridApplication
import com.raldera.nearby.R

class OffgridQuickSettingsTileService : TileService() {

    override fun onTileAdded() {
        super.onTileAdded()
        refreshTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        // The device must be unlocked before the service can be toggled from a secure lock screen;
        // on an unlocked or non-secure device the toggle runs at once.
        if (isLocked && isSecure) {
            unlockAndRun(::handleUnlockedClick)
        } else {
            handleUnlockedClick()
        }
    }

    private fun handleUnlockedClick() {
        if (OffgridServiceState.isEnabled(this)) stopOffgrid() else startOffgrid()
        refreshTile()
    }

    private fun startOffgrid() {
        // The flag is stored before the start because startIfEnabled returns false whenever the
        // stored flag is off.
        OffgridServiceState.setEnabled(this, true)
        val diagnostics = (applicationContext as? OffgridApplication)?.diagnostics
        val started = OffgridServiceState.startIfEnabled(
            context = this,
            diagnostics = diagnostics,
            reason = "quick_settings_tile",
        )
        diagnostics?.record(
            category = DiagnosticCategory.Recovery,
            code = if (started) "tile_service_enabled" else "tile_service_enable_failed",
            message = if (started) {
                "Nearby service enabled from Quick Settings"
            } else {
                "Quick Settings could not enable the Nearby service"
            },
            severity = if (started) DiagnosticSeverity.Info else DiagnosticSeverity.Warning,
        )
        // When the start fails, the flag stays true and the tile collapses into the app's settings
        // route. A missing permission then shows the tile as active with setup text.
        if (!started) openSetup()
    }

    private fun stopOffgrid() {
        OffgridServiceState.setEnabled(this, false)
        // stopService returns true only when a running NearbyService was stopped.
        val stopped = stopService(Intent(this, NearbyService::class.java))
        // When nothing was stopped, the in-memory running flag is cleared here, so the tile cannot
        // keep showing a stale running state.
        if (!stopped) OffgridServiceState.markRunning(this, false)
        (applicationContext as? OffgridApplication)
            ?.diagnostics
            ?.record(
                category = DiagnosticCategory.Recovery,
                code = "tile_service_disabled",
                message = "Nearby service disabled from Quick Settings",
                details = mapOf("serviceWasRunning" to stopped.toString()),
            )
    }

    private fun openSetup() {
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("offgrid.route", "settings")
        }
        // The wrapper is immutable, and FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // pending intent that has the same request code.
        TileServiceCompat.startActivityAndCollapse(
            this,
            PendingIntentActivityWrapper(
                this,
                SetupRequestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                false,
            ),
        )
    }

    private fun refreshTile() {
        // qsTile can be null outside the listening window, and then there is nothing to draw.
        val tile = qsTile ?: return
        val mode = currentMode()
        val stateText = when (mode) {
            OffgridTileMode.Active -> getString(R.string.quick_settings_tile_active)
            OffgridTileMode.Stopped -> getString(R.string.quick_settings_tile_stopped)
            OffgridTileMode.NotRunning -> getString(R.string.quick_settings_tile_not_running)
            OffgridTileMode.SetupRequired -> getString(R.string.quick_settings_tile_setup)
        }
        tile.apply {
            state = if (OffgridServiceState.isEnabled(this@OffgridQuickSettingsTileService)) {
                Tile.STATE_ACTIVE
            } else {
                Tile.STATE_INACTIVE
            }
            label = getString(R.string.quick_settings_tile_label)
            contentDescription = getString(
                R.string.quick_settings_tile_content_description,
                stateText,
            )
            // The subtitle needs API 29 and stateDescription needs API 30, so older devices show
            // the state text only through contentDescription.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                subtitle = stateText
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                stateDescription = stateText
            }
            // Changes to the Tile object do not show until updateTile pushes them to the system.
            updateTile()
        }
    }

    private fun currentMode(): OffgridTileMode = offgridTileMode(
        running = OffgridServiceState.isRunning(),
        enabled = OffgridServiceState.isEnabled(this),
        permissionsGranted = NearbyPermissions.hasTransportPermissions(this),
    )

    companion object {
        private const val SetupRequestCode = 7401

        fun requestStateRefresh(context: Context) {
            // Any exception from requestListeningState is discarded, so a refresh request never
            // makes the caller fail.
            runCatching {
                TileService.requestListeningState(
                    context.applicationContext,
                    ComponentName(
                        context,
                        OffgridQuickSettingsTileService::class.java,
                    ),
                )
            }
        }
    }
}

/**
 * The checks apply in order. For example, enabled=true, permissionsGranted=false and running=true
 * gives SetupRequired, because permissions are checked before the running flag.
 */
fun offgridTileMode(
    running: Boolean,
    enabled: Boolean,
    permissionsGranted: Boolean,
): OffgridTileMode = when {
    !enabled -> OffgridTileMode.Stopped
    !permissionsGranted -> OffgridTileMode.SetupRequired
    running -> OffgridTileMode.Active
    else -> OffgridTileMode.NotRunning
}
