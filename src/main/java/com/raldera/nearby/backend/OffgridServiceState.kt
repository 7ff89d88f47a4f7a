/*
 * Holds the Nearby service's enabled flag and a running flag for the whole process. The enabled
 * flag is persisted in private SharedPreferences; the running flag lives only in memory. Writes to
 * the enabled flag run under stateLock with a synchronous commit, and both setEnabled and
 * markRunning ask the tile to refresh. startIfEnabled is the shared start path: it checks the
 * flag, then permissions, then starts the foreground service, and logs each outcome. Two setup
 * paths fill the flag only when it is absent. Interactive use defaults it to true, while package
 * replacement sets it to true only when permissions are held and otherwise leaves it unset.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import androidx.core.content.edit

object OffgridServiceState {
    private const val PreferencesName = "offgrid_service_state"
    private const val EnabledKey = "nearby_service_enabled"

    /**
     * The running flag is not persisted, so a new process starts with false. markRunning writes it
     * without taking stateLock.
     */
    @Volatile
    private var running: Boolean = false
    private val stateLock = Any()

    fun isEnabled(context: Context): Boolean =
        preferences(context).getBoolean(EnabledKey, false)

    fun isRunning(): Boolean = running

    fun initializeForInteractiveUse(context: Context): Boolean = synchronized(stateLock) {
        val prefs = preferences(context)
        val enabled = interactiveEnabledState(prefs.getBooleanOrNull(EnabledKey))
        // The default is written only on first use, so a stored false is never overwritten here.
        if (!prefs.contains(EnabledKey)) {
            prefs.edit(commit = true) { putBoolean(EnabledKey, enabled) }
        }
        enabled
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        synchronized(stateLock) {
            preferences(context).edit(commit = true) { putBoolean(EnabledKey, enabled) }
        }
        OffgridQuickSettingsTileService.requestStateRefresh(context)
    }

    internal fun markRunning(context: Context, value: Boolean) {
        running = value
        OffgridQuickSettingsTileService.requestStateRefresh(context)
    }

    /**
     * If the flag is absent and permissions are held, it writes true and returns true. If the flag
     * is absent and permissions are missing, it writes nothing and returns false. A stored value
     * is returned unchanged.
     */
    fun migratePackageReplacement(context: Context): Boolean = synchronized(stateLock) {
        val prefs = preferences(context)
        val current = prefs.getBooleanOrNull(EnabledKey)
        val next = packageReplacementEnabledState(
            current = current,
            transportPermissionsGranted = NearbyPermissions.hasTransportPermissions(context),
        )
        if (current == null && next != null) {
            prefs.edit(commit = true) { putBoolean(EnabledKey, next) }
        }
        next == true
    }

    fun startIfEnabled(
        context: Context,
        diagnostics: DiagnosticsManager? = null,
        reason: String,
    ): Boolean {
        val appContext = context.applicationContext
        // The flag and permission checks come before the start call, so an unset flag, which reads
        // as false, never starts the service.
        if (!isEnabled(appContext)) return false
        if (!NearbyPermissions.hasTransportPermissions(appContext)) {
            diagnostics?.record(
                category = DiagnosticCategory.Permission,
                code = "service_restart_permissions_missing",
                message = "Nearby service restart skipped because permissions are missing",
                severity = DiagnosticSeverity.Warning,
                details = mapOf("reason" to reason),
            )
            return false
        }

        // startForegroundService can throw, so the failure is caught and only its class name is
        // logged.
        val startError = runCatching {
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, NearbyService::class.java),
            )
        }.exceptionOrNull()
        if (startError == null) {
            diagnostics?.record(
                category = DiagnosticCategory.Recovery,
                code = "service_restart_requested",
                message = "Nearby service restart requested",
                details = mapOf("reason" to reason),
            )
            return true
        }
        diagnostics?.record(
            category = DiagnosticCategory.Recovery,
            code = "service_restart_failed",
            message = "Nearby service could not be restarted",
            severity = DiagnosticSeverity.Error,
            details = mapOf(
                "reason" to reason,
                "error" to startError.javaClass.simpleName,
            ),
        )
        return false
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    /**
     * contains tells an absent key apart from a stored false, which a plain getBoolean with a
     * default cannot do.
     */
    private fun SharedPreferences.getBooleanOrNull(key: String): Boolean? =
        if (contains(key)) getBoolean(key, false) else null
}

/**
 * A stored value always wins. A null result means "leave unset", so a later interactive start can
 * still apply its default of true.
 */
fun packageReplacementEnabledState(
    current: Boolean?,
    transportPermissionsGranted: Boolean,
): Boolean? = current ?: if (transportPermissionsGranted) true else null

// An unset preference counts as enabled for interactive use.
fun interactiveEnabledState(current: Boolean?): Boolean = current ?: true
