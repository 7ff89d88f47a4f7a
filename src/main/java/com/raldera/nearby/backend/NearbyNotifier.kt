/*
 * Builds and posts the app's Android notifications for nearby-peer events and keeps their channels
 * in place. Each public event method turns its arguments into a title, text, channel and tap
 * route, then goes through notify or, for the ongoing finding alert, straight to postNotification.
 * postNotification checks permission, the app-wide switch and channel state before posting, and
 * reports the outcome as a NotificationPostResult. Notification ids and PendingIntent request
 * codes both come from hashing a kind and a key, so the cancel methods can rebuild an id from just
 * the peer id. Channels are created in the constructor, before any post.
 */
package com.raldera.nearby.backend

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.raldera.nearby.MainActivity
import com.raldera.nearby.OffgridApplication

/**
 * Keeps no per-notification state; it relies on deterministic ids to replace or cancel earlier
 * notifications.
 */
class NearbyNotifier(private val context: Context) {
    /**
     * Used for posting, cancelling and the app-wide enabled check, while channel lookups go
     * through the platform NotificationManager.
     */
    private val notificationManager = NotificationManagerCompat.from(context)

    /**
     * Must run before any post so that postNotification finds the channel; posting to a missing
     * channel is reported as Failed.
     */
    init { createChannels() }

    /**
     * Returned, not posted, so the caller posts it itself (ServiceNotificationId is the fixed
     * public id). It is ongoing, silent and alert-once on the low-importance service channel, so
     * status updates replace the text without sound. Tapping opens the "people" route with no peer
     * id.
     */
    fun serviceNotification(status: String = "Listening for nearby people"): Notification = NotificationCompat.Builder(context, ChannelService)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("Offgrid is active")
        .setContentText(status)
        .setContentIntent(contentIntent("people"))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .build()

    /**
     * A null or blank preview falls back to the generic prompt: a preview of "  " shows "Accept or
     * reject their request". The id is keyed by peer, so a second request from the same peer
     * replaces the first, and cancelFriendRequest rebuilds the same id.
     */
    fun friendRequest(peerId: String, name: String, preview: String?) {
        notify(
            id = notificationId("friend-request", peerId),
            channel = ChannelRequests,
            title = "$name wants to be friends",
            text = preview?.takeIf { it.isNotBlank() } ?: "Accept or reject their request",
            route = "conversation/$peerId",
            peerId = peerId,
        )
    }

    fun friendAccepted(peerId: String, name: String) {
        notify(
            id = notificationId("friend-accepted", peerId),
            channel = ChannelRequests,
            title = "$name accepted your request",
            text = "You will now recognize each other automatically nearby.",
            route = "conversation/$peerId",
            peerId = peerId,
        )
    }

    /**
     * Either urgent or prominent picks the priority channel, but only urgent changes the title.
     * With urgent=false and prominent=true the plain "is trying to reach you" title is posted on
     * ChannelPriority.
     */
    fun knock(peerId: String, name: String, preview: String, urgent: Boolean, prominent: Boolean) {
        notify(
            id = notificationId("knock", peerId),
            channel = if (urgent || prominent) ChannelPriority else ChannelRequests,
            title = if (urgent) "Urgent knock from $name" else "$name is trying to reach you",
            text = preview,
            route = "conversation/$peerId",
            peerId = peerId,
        )
    }

    /**
     * Goes to the default-importance channel, which, unlike the other alert channels, sets no
     * vibration or sound of its own.
     */
    fun nearbyFriend(peerId: String, name: String) {
        notify(
            id = notificationId("nearby", peerId),
            channel = ChannelNearby,
            title = "$name is nearby",
            text = "You can contact them directly now.",
            route = "conversation/$peerId",
            peerId = peerId,
        )
    }

    /**
     * Each cancel recomputes the id from the same kind string used when posting, so the two
     * spellings must match exactly or the cancel misses.
     */
    fun cancelFriendRequest(peerId: String) {
        notificationManager.cancel(notificationId("friend-request", peerId))
    }

    fun cancelKnock(peerId: String) {
        notificationManager.cancel(notificationId("knock", peerId))
    }

    fun cancelMessage(peerId: String) {
        notificationManager.cancel(notificationId("message", peerId))
    }

    /**
     * Tapping opens the "nearby" screen rather than a conversation, but the peer id is still
     * passed as an extra and is part of the PendingIntent request code.
     */
    fun findRequest(peerId: String, name: String) {
        notify(
            id = notificationId("find-request", peerId),
            channel = ChannelFinding,
            title = "$name wants to find you",
            text = "Open Offgrid to allow or reject.",
            route = "nearby",
            peerId = peerId,
        )
    }

    /**
     * Built here instead of through notify so that it is ongoing and not auto-cancelled: it stays
     * until cancelFinding. Tapping opens "person/$peerId". The post result is discarded.
     */
    fun findingActive(peerId: String, name: String) {
        val notificationId = notificationId("finding-active", peerId)
        val notification = NotificationCompat.Builder(context, ChannelFinding)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("$name is finding you")
            .setContentText("Open Offgrid to stop finding.")
            .setContentIntent(contentIntent("person/$peerId", peerId))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        postNotification(notificationId, ChannelFinding, peerId, notification)
    }

    /**
     * Clears both the request and the active session for the peer, since either may be showing.
     */
    fun cancelFinding(peerId: String) {
        notificationManager.cancel(notificationId("find-request", peerId))
        notificationManager.cancel(notificationId("finding-active", peerId))
    }

    /**
     * Cancels all seven per-peer kinds this class posts; a new kind posted elsewhere needs a
     * matching cancel here.
     */
    fun cancelForPeer(peerId: String) {
        cancelFriendRequest(peerId)
        cancelKnock(peerId)
        cancelMessage(peerId)
        cancelFinding(peerId)
        notificationManager.cancel(notificationId("friend-accepted", peerId))
        notificationManager.cancel(notificationId("nearby", peerId))
    }

    /**
     * When prominent is true, the message moves from ChannelMessages to ChannelPriority. The
     * sender name is the title.
     */
    fun message(peerId: String, name: String, preview: String, prominent: Boolean) {
        notify(
            id = notificationId("message", peerId),
            channel = if (prominent) ChannelPriority else ChannelMessages,
            title = name,
            text = preview,
            route = "conversation/$peerId",
            peerId = peerId,
        )
    }

    /**
     * The only public method that returns the post result. Its fixed id means repeated tests
     * replace each other. The "notification-test" peer id is recorded as a null peer in
     * diagnostics.
     */
    fun testAlert(): NotificationPostResult = notify(
        id = TestNotificationId,
        channel = ChannelMessages,
        title = "Offgrid test alert",
        text = "Message alerts are working on this phone.",
        route = "settings",
        peerId = "notification-test",
    )

    /**
     * Shared builder for the auto-cancelling, high-priority message-style alerts; BigTextStyle
     * lets long text expand. It returns postNotification's result unchanged.
     */
    private fun notify(
        id: Int,
        channel: String,
        title: String,
        text: String,
        route: String,
        peerId: String,
    ): NotificationPostResult {
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent(route, peerId))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        return postNotification(id, channel, peerId, notification)
    }

    /**
     * Gates run in order: runtime permission, app-wide switch, channel existence, then channel
     * importance. The first gate that fails returns its result through notificationFailure without
     * posting. Only when all gates pass is notify attempted, and any exception it throws becomes
     * Failed with an error-level diagnostic.
     */
    private fun postNotification(
        id: Int,
        channel: String,
        peerId: String,
        notification: Notification,
    ): NotificationPostResult {
        // Below API 33 there is no permission to check, so this gate passes.
        if (!NearbyPermissions.hasNotificationPermission(context)) {
            return notificationFailure(
                result = NotificationPostResult.PermissionMissing,
                code = "notification_permission_missing",
                message = "Notification was not posted because permission is missing",
                channel = channel,
                peerId = peerId,
            )
        }

        if (!notificationManager.areNotificationsEnabled()) {
            return notificationFailure(
                result = NotificationPostResult.AppNotificationsDisabled,
                code = "app_notifications_disabled",
                message = "Notification was not posted because app alerts are disabled",
                channel = channel,
                peerId = peerId,
            )
        }

        // Null either when the system service is unavailable or when the channel was never created
        // (for example if createChannels returned early). Both cases count as Failed.
        val systemChannel = context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(channel)
        if (systemChannel == null) {
            return notificationFailure(
                result = NotificationPostResult.Failed,
                code = "notification_channel_missing",
                message = "Notification was not posted because its channel is missing",
                channel = channel,
                peerId = peerId,
            )
        }

        // IMPORTANCE_NONE means this one channel is off while others may still post, so it gets
        // its own result, separate from the app-wide switch.
        if (systemChannel.importance == NotificationManager.IMPORTANCE_NONE) {
            return notificationFailure(
                result = NotificationPostResult.ChannelDisabled,
                code = "notification_channel_disabled",
                message = "Notification was not posted because its channel is disabled",
                channel = channel,
                peerId = peerId,
            )
        }

        // Any exception from notify is caught here. Only its class name goes into the diagnostic
        // details, not its message.
        return runCatching {
            notificationManager.notify(id, notification)
        }.fold(
            onSuccess = { NotificationPostResult.Posted },
            onFailure = { error ->
                Log.e(Tag, "Failed to post notification on $channel", error)
                diagnostics()?.record(
                    category = DiagnosticCategory.System,
                    code = "notification_post_failed",
                    message = "Android rejected an Offgrid notification",
                    severity = DiagnosticSeverity.Error,
                    peerId = peerId.takeUnless { it == "notification-test" },
                    details = mapOf(
                        "channel" to channel,
                        "error" to error.javaClass.simpleName,
                    ),
                )
                NotificationPostResult.Failed
            },
        )
    }

    /**
     * Logs a warning and records a Warning-level diagnostic, then returns the given result so
     * callers can return in one step. The test alert's "notification-test" peer id is recorded as
     * null.
     */
    private fun notificationFailure(
        result: NotificationPostResult,
        code: String,
        message: String,
        channel: String,
        peerId: String,
    ): NotificationPostResult {
        Log.w(Tag, "$message (channel=$channel)")
        diagnostics()?.record(
            category = DiagnosticCategory.System,
            code = code,
            message = message,
            severity = DiagnosticSeverity.Warning,
            peerId = peerId.takeUnless { it == "notification-test" },
            details = mapOf("channel" to channel),
        )
        return result
    }

    /**
     * Null when the application isn't an OffgridApplication or reading its diagnostics throws;
     * diagnostic records are then skipped and only the log remains.
     */
    private fun diagnostics(): DiagnosticsManager? = runCatching {
        (context.applicationContext as? OffgridApplication)?.diagnostics
    }.getOrNull()

    /**
     * The request code is hashed from route plus peer id because PendingIntents that differ only
     * in extras count as the same one. With FLAG_UPDATE_CURRENT, a shared code would overwrite
     * another peer's tap target. For example, route "conversation/p1" with peer "p1" hashes the
     * key "conversation/p1p1".
     */
    private fun contentIntent(route: String, peerId: String? = null): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the stack
            // instead of stacking a new one, and hands it the route and peer extras.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("offgrid.route", route)
            if (peerId != null) putExtra("offgrid.peer_id", peerId)
        }
        return PendingIntent.getActivity(
            context,
            notificationId("route", route + (peerId ?: "")),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Runs on every construction. For a channel id that already exists, Android keeps the user's
     * importance, sound and vibration settings, so a changed setting here reaches only devices
     * where the channel is new and otherwise needs a new id.
     */
    private fun createChannels() {
        // Without the platform manager no channel is created, and every later post then fails at
        // the channel-missing check.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(ChannelService, "Nearby discovery", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Keeps automatic nearby discovery active"
                    setShowBadge(false)
                },
                NotificationChannel(ChannelMessages, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Messages received from friends"
                    enableVibration(true)
                    // Vibration values alternate off and on durations in milliseconds, starting
                    // with a delay. Here it vibrates 160 ms at once, pauses 90 ms, then vibrates
                    // 220 ms.
                    vibrationPattern = longArrayOf(0, 160, 90, 220)
                    setSound(sound, attributes)
                },
                NotificationChannel(ChannelRequests, "Requests", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Friend requests and nearby knocks"
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 220, 110, 320)
                    setSound(sound, attributes)
                },
                NotificationChannel(ChannelNearby, "Nearby friends", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Alerts when selected friends return to range"
                },
                NotificationChannel(ChannelPriority, "Prominent friend alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Messages and knocks from priority friends"
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 240, 90, 360, 90, 240)
                    setSound(sound, attributes)
                },
                NotificationChannel(ChannelFinding, "Find requests", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Find requests and active sessions"
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 220, 120, 220)
                },
                NotificationChannel(ChannelCalls, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Incoming calls from Offgrid friends"
                    enableVibration(true)
                    vibrationPattern = longArrayOf(0, 700, 260, 700, 260, 1_100)
                    setSound(null, null)
                    // With no sound and public lock-screen visibility, the call alert's content
                    // shows on a locked screen.
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                },
            )
        )
        // Old ids are deleted only after their replacements have been created.
        manager.deleteNotificationChannel(LegacyChannelMessages)
        manager.deleteNotificationChannel(LegacyChannelRequests)
        manager.deleteNotificationChannel(LegacyChannelPriority)
    }

    /**
     * The same kind and key always give the same id, so reposting replaces a notification and
     * cancel can target it. Masking clears the sign bit to keep ids non-negative: a hashCode of -5
     * becomes 2147483643.
     */
    private fun notificationId(kind: String, key: String): Int = "$kind:$key".hashCode() and 0x7fff_ffff

    companion object {
        private const val Tag = "NearbyNotifier"
        const val ServiceNotificationId = 4_101
        private const val TestNotificationId = 4_102
        /**
         * Channel ids are public so other code can post to them. ChannelCalls is created here, but
         * no method in this class posts to it.
         */
        const val ChannelService = "nearby_service"
        const val ChannelMessages = "messages_v2"
        const val ChannelRequests = "requests_v2"
        const val ChannelNearby = "nearby_friends"
        const val ChannelPriority = "priority_alerts_v2"
        const val ChannelFinding = "uwb_finding"
        const val ChannelCalls = "offgrid_calls_v1"

        private const val LegacyChannelMessages = "messages"
        private const val LegacyChannelRequests = "requests"
        private const val LegacyChannelPriority = "priority_alerts"
    }
}
