package com.raldera.nearby

import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.raldera.nearby.backend.NearbyService
import com.raldera.nearby.backend.OffgridServiceState
import com.raldera.nearby.ui.theme.SignalTheme
import com.raldera.nearby.ui.theme.ThemeMode

/**
 * Hosts the app composable. The "offgrid.route" extra of a notification or tile intent becomes the
 * pending route, in onCreate and in onNewIntent. The theme and technical mode are kept here, since
 * no backend store holds them.
 */
class MainActivity : ComponentActivity() {
    private var pendingRoute by mutableStateOf<String?>(null)
    private var themeMode by mutableStateOf(ThemeMode.System)
    private var technicalUnlocked by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as OffgridApplication
        val preferences = getSharedPreferences(PreferencesName, MODE_PRIVATE)
        themeMode = preferences.getString(ThemeKey, null)
            ?.let { name -> ThemeMode.entries.firstOrNull { it.name == name } }
            ?: ThemeMode.System
        technicalUnlocked = preferences.getBoolean(TechnicalKey, false)
        // A route handled before a configuration change is not navigated to again.
        if (savedInstanceState == null) pendingRoute = intent.getStringExtra(RouteExtra)
        OffgridServiceState.initializeForInteractiveUse(this)
        OffgridServiceState.startIfEnabled(this, app.diagnostics, "main_activity")
        setContent {
            SignalTheme(themeMode) {
                OffgridApp(
                    app = app,
                    pendingRoute = pendingRoute,
                    onRouteHandled = { pendingRoute = null },
                    themeMode = themeMode,
                    onThemeModeChange = { mode ->
                        themeMode = mode
                        preferences.edit { putString(ThemeKey, mode.name) }
                    },
                    technicalUnlocked = technicalUnlocked,
                    onTechnicalUnlockedChange = { unlocked ->
                        technicalUnlocked = unlocked
                        preferences.edit { putBoolean(TechnicalKey, unlocked) }
                    },
                    onStopOffgrid = ::stopOffgrid,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(RouteExtra)?.let { pendingRoute = it }
    }

    /** Stops the background service and ends the app's process; the stored switch stays as set. */
    private fun stopOffgrid() {
        stopService(Intent(this, NearbyService::class.java))
        finishAndRemoveTask()
        Process.killProcess(Process.myPid())
    }

    private companion object {
        const val RouteExtra = "offgrid.route"
        const val PreferencesName = "offgrid_ui"
        const val ThemeKey = "theme_mode"
        const val TechnicalKey = "technical_unlocked"
    }
}
