/*
 * Tracks the current Firebase installation ID and whether that ID has been uploaded, both kept in
 * shared preferences. storeToken saves a new ID and clears the upload marker. pendingToken returns
 * the ID only while it differs from the marker. markUploaded sets the marker, but only if the ID
 * still matches the current one. markEndpointRevoked clears the marker so the current ID becomes
 * pending again, and refreshCurrentToken asks Firebase Messaging to register and records failures
 * to diagnostics.
 */
package com.raldera.nearby.backend

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class PushTokenRegistry internal constructor(
    context: Context,
    private val diagnostics: DiagnosticsManager? = null,
    preferencesName: String = PreferencesName,
    uploadScope: String = DefaultUploadScope,
) {
    private val appContext = context.applicationContext
    private val preferences =
        appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    /**
     * The marker key carries the scope suffix, for example "uploaded_fcm_installation_id:legacy",
     * so each scope tracks its upload separately while all share one current ID.
     */
    private val uploadedRegistrationKey = "$UploadedRegistrationKey:$uploadScope"

    fun refreshCurrentToken(): Boolean {
        // If no FirebaseApp is initialised, or the check throws, the method returns false without
        // touching Firebase Messaging.
        val firebaseReady = runCatching { FirebaseApp.getApps(appContext).isNotEmpty() }
            .getOrDefault(false)
        if (!firebaseReady) return false

        // A true result only means the task was started; its outcome arrives later in the
        // listener, which records diagnostics only and stores nothing.
        return runCatching {
            FirebaseMessaging.getInstance().register().addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // Cancellation and failure get different diagnostic codes; a failure records
                    // only the exception class name, never its message.
                    if (task.isCanceled) {
                        diagnostics?.record(
                            category = DiagnosticCategory.Relay,
                            code = "push_registration_cancelled",
                            message = "Push registration was cancelled",
                            severity = DiagnosticSeverity.Warning,
                        )
                    } else {
                        diagnostics?.record(
                            category = DiagnosticCategory.Relay,
                            code = "push_registration_failed",
                            message = "Push registration could not be refreshed",
                            severity = DiagnosticSeverity.Warning,
                            details = mapOf(
                                "error" to (task.exception?.javaClass?.simpleName ?: "Unknown"),
                            ),
                        )
                    }
                }
            }
            true
        }.onFailure { error ->
            diagnostics?.record(
                category = DiagnosticCategory.Relay,
                code = "push_registration_failed",
                message = "Push registration could not be refreshed",
                severity = DiagnosticSeverity.Warning,
                details = mapOf("error" to error.javaClass.simpleName),
            )
        }.isSuccess
    }

    fun pendingToken(): String? = synchronized(StateLock) {
        val current = preferences.getString(CurrentRegistrationKey, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // With current "x" and uploaded "x", this returns null; after storeToken("y") removes the
        // marker, it returns "y".
        current.takeUnless { current == preferences.getString(uploadedRegistrationKey, null) }
    }

    fun markUploaded(token: String): Boolean = synchronized(StateLock) {
        val normalizedIdentifier = token.trim()
        val current = preferences.getString(CurrentRegistrationKey, null)
        // The token is trimmed to match how storeToken saved it, and a token that has since been
        // replaced is refused, so a late upload result cannot mark a newer ID as uploaded.
        if (normalizedIdentifier.isBlank() || normalizedIdentifier != current) return@synchronized false

        preferences.edit()
            .putString(uploadedRegistrationKey, normalizedIdentifier)
            .commit()
    }

    /**
     * Only this scope's marker is removed, and the current ID is kept so it reads as pending
     * again.
     */
    fun markEndpointRevoked(): Boolean = synchronized(StateLock) {
        preferences.edit()
            .remove(uploadedRegistrationKey)
            .commit()
    }

    internal fun storeToken(token: String, source: String = "registration"): Boolean {
        val installationId = token.trim()
        // Blank or overlong IDs are rejected before any state changes, and existing preferences
        // are left as they are.
        if (installationId.isBlank() || installationId.length > MaximumRegistrationLength) {
            diagnostics?.record(
                category = DiagnosticCategory.Relay,
                code = "push_registration_invalid",
                message = "Firebase returned an invalid installation ID",
                severity = DiagnosticSeverity.Warning,
                details = mapOf("source" to source),
            )
            return false
        }

        val changed = synchronized(StateLock) {
            // Storing the same ID again writes nothing and returns false, so repeated callbacks do
            // not reset the upload state; in the other branch, a failed commit also yields false.
            if (preferences.getString(CurrentRegistrationKey, null) == installationId) {
                false
            } else {
                preferences.edit()
                    .putString(CurrentRegistrationKey, installationId)
                    .remove(uploadedRegistrationKey)
                    .commit()
            }
        }
        // The availability diagnostic is recorded only when the ID actually changed and the write
        // succeeded.
        if (changed) {
            diagnostics?.record(
                category = DiagnosticCategory.Relay,
                code = "push_registration_available",
                message = "A push installation ID is ready for relay registration",
                details = mapOf("source" to source),
            )
        }
        return changed
    }

    companion object {
        private const val PreferencesName = "offgrid_push_tokens"
        private const val DefaultUploadScope = "legacy"
        private const val CurrentRegistrationKey = "current_fcm_installation_id"
        private const val UploadedRegistrationKey = "uploaded_fcm_installation_id"
        private const val MaximumRegistrationLength = 4_096
        const val RegistrationKind = "FID"
        private val StateLock = Any()
    }
}
