/*
 * Started Android service that turns intents into call actions and owns the foreground
 * ongoing-call notification. Companion helpers build intents for this service and send them
 * through startSafely, which records a diagnostic and returns false if startService throws.
 * onStartCommand forwards answer, decline and hangup to the runtime coordinator. KEEP_ALIVE stores
 * a retained call id, and SHOW_ONGOING promotes the service to foreground only for that same id,
 * so keepAlive must run before showOngoing for a call. RELEASE and onDestroy leave the foreground
 * state and cancel that call's notifications.
 */
package com.raldera.nearby.call

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.raldera.nearby.OffgridApplication
import com.raldera.nearby.backend.DiagnosticCategory
import com.raldera.nearby.backend.DiagnosticSeverity
import com.raldera.nearby.backend.DiagnosticsManager

internal class OffgridCallService : Service() {
    private lateinit var runtime: CallRuntime
    /**
     * Id of the call whose notification holds the service in foreground; null while not in
     * foreground.
     */
    private var foregroundCallId: String? = null
    /**
     * Last id sent with KEEP_ALIVE; it gates both SHOW_ONGOING and RELEASE, so only one call is
     * retained at a time.
     */
    private var retainedCallId: String? = null

    override fun onCreate() {
        super.onCreate()
        runtime = CallRuntime.get(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getStringExtra(EXTRA_CALL_ID)
        // A null intent has a null action, so no branch runs and the service simply stays started.
        when (intent?.action) {
            ACTION_ANSWER -> runtime.coordinator.answer(callId)
            ACTION_DECLINE -> runtime.coordinator.decline(callId)
            ACTION_HANGUP -> runtime.coordinator.hangup(callId)
            // Overwrites any earlier retained id without releasing it.
            ACTION_KEEP_ALIVE -> retainedCallId = callId
            ACTION_SHOW_ONGOING -> intent?.let { showOngoing(it, callId) }
            ACTION_RELEASE -> {
                // A release for a different call is ignored: with "a" retained, RELEASE for "b"
                // keeps the service running; an intent with no call id always releases.
                if (callId == null || retainedCallId == callId) {
                    stopOngoingForeground()
                    retainedCallId = null
                    // stopSelf(startId) stops only if no newer start command has arrived since
                    // this one.
                    stopSelf(startId)
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // without a new intent.
        return START_NOT_STICKY
    }

    private fun showOngoing(intent: Intent, callId: String?) {
        // Rejects a missing, blank or non-retained id and records only whether an id was present
        // and matched, not the id itself.
        if (callId == null || callId.isBlank() || retainedCallId != callId) {
            diagnostics()?.record(
                category = DiagnosticCategory.System,
                message = "Ignored a stale ongoing-call notification command",
                code = "call_foreground_rejected",
                severity = DiagnosticSeverity.Warning,
                details = mapOf(
                    "callIdPresent" to (callId != null && callId.isNotBlank()).toString(),
                    "retainedCallMatches" to (retainedCallId == callId).toString(),
                ),
            )
            return
        }
        val peerId = intent.getStringExtra(EXTRA_PEER_ID)?.takeIf(String::isNotBlank)
        val peerName = intent.getStringExtra(EXTRA_PEER_NAME)?.takeIf(String::isNotBlank)
        val text = intent.getStringExtra(EXTRA_TEXT)?.takeIf(String::isNotBlank)
        // Blank extras count as missing, and a missing one ends the command silently with no
        // diagnostic.
        if (peerId == null || peerName == null || text == null) return
        val presentation = OngoingCallPresentation(
            callId = callId,
            peerId = peerId,
            peerName = peerName,
            text = text,
        )
        val notification: Notification = buildOngoingCallNotification(this, presentation)
        try {
            ServiceCompat.startForeground(
                this,
                CallNotificationIdentity.ongoingId(callId),
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            )
            // Set only after startForeground succeeds, so stopOngoingForeground never acts on a
            // failed promotion.
            foregroundCallId = callId
            val nm = NotificationManagerCompat.from(this)
            // Cancels the ids the transition policy returns for this call, only once the ongoing
            // notification is in foreground.
            CallNotificationTransitionPolicy
                .beforeOngoing(callId)
                .forEach(nm::cancel)
        } catch (throwable: Throwable) {
            diagnostics()?.record(
                category = DiagnosticCategory.System,
                message = "Ongoing call notification could not be promoted",
                code = "call_foreground_failed",
                severity = DiagnosticSeverity.Error,
                details = buildMap {
                    put("error", throwable::class.java.simpleName)
                    throwable.message?.takeIf(String::isNotBlank)?.let { put("message", it) }
                },
            )
        }
    }

    override fun onDestroy() {
        stopOngoingForeground()
        super.onDestroy()
    }

    private fun stopOngoingForeground() {
        // Returns early when not in foreground, so RELEASE followed by onDestroy cancels
        // notifications once.
        val callId = foregroundCallId ?: return
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foregroundCallId = null
        val notificationManager = NotificationManagerCompat.from(this)
        // Cancels every notification id for the call, not just the ongoing one removed with the
        // foreground state.
        CallNotificationIdentity.allIds(callId).forEach(notificationManager::cancel)
    }

    private fun diagnostics(): DiagnosticsManager? {
        // Null when the application is not an OffgridApplication; callers then skip recording.
        return (applicationContext as? OffgridApplication)?.diagnostics
    }

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        internal const val ACTION_ANSWER = "com.raldera.nearby.call.ANSWER"
        internal const val ACTION_DECLINE = "com.raldera.nearby.call.DECLINE"
        internal const val ACTION_HANGUP = "com.raldera.nearby.call.HANGUP"
        private const val ACTION_KEEP_ALIVE = "com.raldera.nearby.call.KEEP_ALIVE"
        private const val ACTION_SHOW_ONGOING = "com.raldera.nearby.call.SHOW_ONGOING"
        private const val ACTION_RELEASE = "com.raldera.nearby.call.RELEASE"
        const val EXTRA_CALL_ID = "offgrid.call_id"
        private const val EXTRA_PEER_ID = "offgrid.peer_id"
        private const val EXTRA_PEER_NAME = "offgrid.peer_name"
        private const val EXTRA_TEXT = "offgrid.call_text"
        /**
         * Peer id, peer name and text are cut to 256 characters before being put in the intent;
         * the call id is not cut.
         */
        private const val MAX_PRESENTATION_LENGTH = 256

        fun keepAlive(context: Context, callId: String) {
            val intent = Intent(context, OffgridCallService::class.java)
                .setAction(ACTION_KEEP_ALIVE)
                .putExtra(EXTRA_CALL_ID, callId)
            startSafely(context, intent, "call_service_start_failed")
        }

        /**
         * True means only that startService did not throw; the service can still reject the
         * command as stale.
         */
        internal fun showOngoing(
            context: Context,
            presentation: OngoingCallPresentation,
        ): Boolean {
            val intent = Intent(context, OffgridCallService::class.java)
                .setAction(ACTION_SHOW_ONGOING)
                .putExtra(EXTRA_CALL_ID, presentation.callId)
                .putExtra(EXTRA_PEER_ID, presentation.peerId.take(MAX_PRESENTATION_LENGTH))
                .putExtra(EXTRA_PEER_NAME, presentation.peerName.take(MAX_PRESENTATION_LENGTH))
                .putExtra(EXTRA_TEXT, presentation.text.take(MAX_PRESENTATION_LENGTH))
            return startSafely(context, intent, "call_foreground_start_failed")
        }

        fun release(context: Context, callId: String) {
            val intent = Intent(context, OffgridCallService::class.java)
                .setAction(ACTION_RELEASE)
                .putExtra(EXTRA_CALL_ID, callId)
            startSafely(context, intent, "call_service_release_failed")
        }

        /**
         * Sends any action; onStartCommand ignores actions it does not match.
         */
        internal fun dispatch(context: Context, action: String, callId: String?) {
            val intent = Intent(context, OffgridCallService::class.java)
                .setAction(action)
                .putExtra(EXTRA_CALL_ID, callId)
            startSafely(context, intent, "call_action_dispatch_failed")
        }

        /**
         * Catches every Throwable so a failed start becomes a recorded error and a false result
         * instead of a crash.
         */
        private fun startSafely(context: Context, intent: Intent, code: String): Boolean {
            return try {
                context.startService(intent)
                true
            } catch (throwable: Throwable) {
                (context.applicationContext as? OffgridApplication)
                    ?.diagnostics
                    ?.record(
                        category = DiagnosticCategory.System,
                        message = "Call service command could not run",
                        code = code,
                        severity = DiagnosticSeverity.Error,
                        details = mapOf("error" to throwable::class.java.simpleName),
                    )
                false
            }
        }
    }
}
