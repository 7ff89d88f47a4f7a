/*
 * Keeps the relay on/off flag and server URL in private shared preferences and publishes them as a
 * StateFlow that starts from the stored values. Every change goes through persist, which holds a
 * lock, skips writes that change nothing, updates the set of server URLs waiting for push
 * revocation, commits synchronously, and only then updates the flow. URLs are checked by
 * RelayEndpointPolicy: an enabled relay must pass without reserved addresses, while a disabled one
 * may keep a reserved address. markPushRevoked removes a URL from the pending set once its
 * revocation is done.
 */
package com.raldera.nearby.backend

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RelaySettingsStore(
    context: Context,
    private val defaultServerUrl: String = "https://relay.offgrid.example",
    private val allowLoopbackHttp: Boolean = false,
    preferencesName: String = PreferencesName
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE
    )
    /**
     * Guards each read-modify-write of the preferences and the flow so concurrent updates cannot
     * lose a pending revocation.
     */
    private val lock = Any()
    /**
     * load() runs during construction and reads preferences, so this field must stay declared
     * after preferences.
     */
    private val mutableSettings = MutableStateFlow(load())

    val settings: StateFlow<RelaySettings> = mutableSettings.asStateFlow()
    val current: RelaySettings get() = mutableSettings.value

    /**
     * Returns a copy, so callers cannot change the set held by the preferences.
     */
    fun pendingPushRevocations(): Set<String> = synchronized(lock) {
        preferences.getStringSet(PendingPushRevocationsKey, emptySet()).orEmpty().toSet()
    }

    /**
     * Returns true when the URL was not pending; otherwise returns whether the commit succeeded.
     */
    fun markPushRevoked(serverUrl: String): Boolean = synchronized(lock) {
        val pending = pendingPushRevocations().toMutableSet()
        if (!pending.remove(serverUrl)) return@synchronized true
        preferences.edit().putStringSet(PendingPushRevocationsKey, pending).commit()
    }

    /**
     * Keeps the current URL; when disabling, the lenient branch of update applies.
     */
    fun setEnabled(enabled: Boolean): Result<RelaySettings> = update(enabled, current.serverUrl)

    /**
     * Always uses the strict check with no reserved addresses, even while disabled; a rejected URL
     * becomes a failed Result, and the enabled flag is kept.
     */
    fun updateServerUrl(serverUrl: String): Result<RelaySettings> = runCatching {
        val endpoint = RelayEndpointPolicy.requireValid(
            rawUrl = serverUrl,
            allowLoopbackHttp = allowLoopbackHttp,
            allowReserved = false
        )
        persist(current.copy(serverUrl = endpoint))
    }

    /**
     * Turning the relay off never fails on a bad URL: an invalid one falls back to
     * current.serverUrl.
     */
    fun update(enabled: Boolean, serverUrl: String): Result<RelaySettings> = runCatching {
        val endpoint = when {
            enabled -> RelayEndpointPolicy.requireValid(serverUrl, allowLoopbackHttp = allowLoopbackHttp, allowReserved = false)
            else -> RelayEndpointPolicy.validate(
                serverUrl,
                allowLoopbackHttp = allowLoopbackHttp,
                allowReserved = true
            ).normalizedUrl ?: current.serverUrl
        }
        persist(RelaySettings(enabled, endpoint))
    }

    private fun persist(updated: RelaySettings): RelaySettings = synchronized(lock) {
        val previous = mutableSettings.value
        // Equal settings return early, with no commit and no flow emission.
        if (updated == previous) return previous
        val pendingRevocations = preferences.getStringSet(PendingPushRevocationsKey, emptySet())
            .orEmpty()
            .toMutableSet()
        // A relay that was enabled and is now switched off or replaced is queued for push revocation.
        if (previous.enabled &&
            (!updated.enabled || previous.serverUrl != updated.serverUrl)
        ) {
            // Example: enabled on A, then enabled on B, queues A; enabled on A, then disabled,
            // also queues A.
            pendingRevocations += previous.serverUrl
        }
        // Re-enabling a queued URL removes it, so the server in use is not revoked.
        if (updated.enabled) pendingRevocations -= updated.serverUrl
        val saved = preferences.edit()
            .putBoolean(EnabledKey, updated.enabled)
            .putString(ServerUrlKey, updated.serverUrl)
            .putStringSet(PendingPushRevocationsKey, pendingRevocations)
            .commit()
        // A failed commit throws; the callers' runCatching turns it into a failed Result, and the
        // flow keeps its old value.
        check(saved) { "Relay settings could not be saved" }
        mutableSettings.value = updated
        updated
    }

    private fun load(): RelaySettings {
        // An invalid default makes construction throw.
        val compiledDefault = RelayEndpointPolicy.requireValid(
            defaultServerUrl,
            allowLoopbackHttp = allowLoopbackHttp,
            allowReserved = true
        )
        val storedUrl = preferences.getString(ServerUrlKey, null) ?: compiledDefault
        // A stored flag wins; with none stored, the relay starts enabled only when the default
        // counts as configured.
        val enabled = when {
            preferences.contains(EnabledKey) -> preferences.getBoolean(EnabledKey, false)
            RelayEndpointPolicy.isConfigured(compiledDefault) -> true
            else -> false
        }
        val validated = RelayEndpointPolicy.validate(
            rawUrl = storedUrl,
            allowLoopbackHttp = allowLoopbackHttp,
            allowReserved = !enabled
        )
        return if (validated.isValid) {
            RelaySettings(enabled, requireNotNull(validated.normalizedUrl))
        } else {
            // An invalid stored URL yields a disabled relay on the default; nothing is written
            // back until the next persist.
            RelaySettings(false, compiledDefault)
        }
    }

    private companion object {
        const val PreferencesName = "offgrid_relay_settings"
        const val EnabledKey = "internet_relay_enabled_v1"
        const val ServerUrlKey = "internet_relay_server_url_v1"
        const val PendingPushRevocationsKey = "pending_push_revocations_v1"
    }
}
