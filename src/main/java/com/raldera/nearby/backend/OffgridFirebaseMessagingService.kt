/*
 * Treats Firebase Cloud Messaging callbacks as wake-up hints for the Internet relay. A data-only
 * message or a dropped-message notice asks OffgridServiceState.startIfEnabled to start the Nearby
 * foreground service, but only while the relay setting is on; a push carrying a notification
 * payload is always logged and ignored. A new registration value is stored through
 * PushTokenRegistry, and the service is started only when the relay is on and the registry still
 * reports a pending token. Every callback reads diagnostics and the relay setting from the
 * application object again, and either read can fail without throwing.
 */
package com.raldera.nearby.backend

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.raldera.nearby.OffgridApplication

internal class OffgridFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val diagnostics = diagnostics()
        // This check runs before the relay check, so a push with display content is rejected and
        // logged as a warning even when the relay is off.
        if (message.notification != null) {
            diagnostics?.record(
                category = DiagnosticCategory.Relay,
                code = "push_notification_payload_rejected",
                message = "Ignored a push that contained display content",
                severity = DiagnosticSeverity.Warning,
            )
            return
        }

        if (!relayEnabled()) {
            diagnostics?.record(
                category = DiagnosticCategory.Relay,
                code = "push_wake_relay_disabled",
                message = "Ignored a relay wake-up because Internet relay is off",
            )
            return
        }

        diagnostics?.record(
            category = DiagnosticCategory.Relay,
            code = "push_wake_received",
            message = "Received a content-free relay wake-up hint",
            details = mapOf(
                "priority" to priorityLabel(message.priority),
                "originalPriority" to priorityLabel(message.originalPriority),
            ),
        )
        // startIfEnabled can still decline, when the service flag is off or permissions are
        // missing, and this callback ignores its Boolean result.
        OffgridServiceState.startIfEnabled(
            context = this,
            diagnostics = diagnostics,
            reason = "fcm_data_wake",
        )
    }

    override fun onRegistered(installationId: String) {
        val diagnostics = diagnostics()
        val registry = PushTokenRegistry(this, diagnostics)
        registry.storeToken(installationId)
        // The registration value is stored even when the relay is off; only the service start
        // depends on the relay setting and on a pending token.
        if (relayEnabled() && registry.pendingToken() != null) {
            OffgridServiceState.startIfEnabled(
                context = this,
                diagnostics = diagnostics,
                reason = "fcm_registration_pending",
            )
        }
    }

    override fun onDeletedMessages() {
        val diagnostics = diagnostics()
        // When the relay is off, dropped wakes are ignored without a diagnostic entry, unlike a
        // rejected push.
        if (!relayEnabled()) return
        diagnostics?.record(
            category = DiagnosticCategory.Relay,
            code = "push_wakes_deleted",
            message = "Firebase dropped queued wake-up hints; requesting relay catch-up",
            severity = DiagnosticSeverity.Warning,
        )
        OffgridServiceState.startIfEnabled(
            context = this,
            diagnostics = diagnostics,
            reason = "fcm_deleted_wakes",
        )
    }

    /**
     * Yields null when the application is not an OffgridApplication or the lookup throws, so every
     * record call above uses a safe call.
     */
    private fun diagnostics(): DiagnosticsManager? =
        runCatching { (applicationContext as? OffgridApplication)?.diagnostics }.getOrNull()

    /**
     * The hard cast sits inside runCatching, so a wrong application type or any failure while
     * reading the settings counts as relay off.
     */
    private fun relayEnabled(): Boolean =
        runCatching {
            (applicationContext as OffgridApplication).relaySettingsStore.current.enabled
        }.getOrDefault(false)

    /**
     * Any value other than the two named constants, including an unknown priority, is logged as
     * "unknown".
     */
    private fun priorityLabel(priority: Int): String = when (priority) {
        RemoteMessage.PRIORITY_HIGH -> "high"
        RemoteMessage.PRIORITY_NORMAL -> "normal"
        else -> "unknown"
    }
}
