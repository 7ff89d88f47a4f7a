/*
 * Converts backend peers, conversations, messages and knocks into UI models, turning enums into
 * display strings and timestamps into relative or short clock text. relativeTime and initialsFor
 * are shared helpers called by the mappings, and projectChatTimeline merges messages with urgent
 * knocks into one time-ordered chat list. Functions that show elapsed time take a now argument, so
 * results can be computed against a fixed clock; by default they read the system time.
 */
package com.raldera.nearby.ui.model

import com.raldera.nearby.backend.Conversation
import com.raldera.nearby.backend.DeliveryState
import com.raldera.nearby.backend.DirectLinkState
import com.raldera.nearby.backend.Direction
import com.raldera.nearby.backend.FriendshipState
import com.raldera.nearby.backend.Knock
import com.raldera.nearby.backend.Message
import com.raldera.nearby.backend.Peer

import java.text.DateFormat
import java.util.Date

internal fun Peer.toPerson(
    now: Long = System.currentTimeMillis(),
    directLink: DirectLinkState? = null
): Person {
    // Being nearby and being connected give the same result, so either one alone makes the peer
    // Available.
    val presence = when {
        isNearby -> Presence.Available
        isConnected -> Presence.Available
        else -> Presence.Away
    }
    // A direct link's quality sets the strength, with Unknown treated as Medium; without a link,
    // nearby peers get Medium and all others Fading.
    val signalStrength = when (directLink?.quality) {
        com.raldera.nearby.backend.NearbyLinkQuality.High -> SignalStrength.Strong
        com.raldera.nearby.backend.NearbyLinkQuality.Low -> SignalStrength.Fading
        com.raldera.nearby.backend.NearbyLinkQuality.Medium -> SignalStrength.Medium
        com.raldera.nearby.backend.NearbyLinkQuality.Unknown -> SignalStrength.Medium
        null -> if (isNearby) SignalStrength.Medium else SignalStrength.Fading
    }
    return Person(
        id = deviceId,
        name = displayName,
        initials = initialsFor(displayName),
        presence = presence,
        signal = signalStrength,
        isFriend = friendship == FriendshipState.Friend,
        isBlocked = isBlocked || friendship == FriendshipState.Blocked,
        isFavorite = isFavorite,
        note = when {
            // The first matching case wins: link quality, then connection, then nearness, then
            // last seen. A lastSeenAt of 0 or less counts as never seen. For example, a peer seen
            // 5 minutes ago with no link who is not nearby reads "Seen 5 min".
            directLink != null -> "Direct · ${directLink.quality.uiLabel()} link"
            isConnected -> "Direct · measuring link"
            isNearby -> "Nearby now"
            lastSeenAt > 0L -> "Seen ${relativeTime(lastSeenAt, now)}"
            else -> "Not currently nearby"
        },
        connection = directLink?.let {
            // A PersonConnection exists only when directLink is passed, so isConnected alone
            // yields none, and signalDescription then leaves out the "Direct link" prefix.
            PersonConnection(
                method = ConnectionMethod.NearbyDirect,
                quality = when (it.quality) {
                    com.raldera.nearby.backend.NearbyLinkQuality.High -> ConnectionQuality.High
                    com.raldera.nearby.backend.NearbyLinkQuality.Medium -> ConnectionQuality.Medium
                    com.raldera.nearby.backend.NearbyLinkQuality.Low -> ConnectionQuality.Low
                    com.raldera.nearby.backend.NearbyLinkQuality.Unknown -> ConnectionQuality.Unknown
                }
            )
        }
    )
}

private fun com.raldera.nearby.backend.NearbyLinkQuality.uiLabel(): String = when (this) {
    com.raldera.nearby.backend.NearbyLinkQuality.High -> "high"
    com.raldera.nearby.backend.NearbyLinkQuality.Medium -> "medium"
    com.raldera.nearby.backend.NearbyLinkQuality.Low -> "low"
    com.raldera.nearby.backend.NearbyLinkQuality.Unknown -> "measuring"
}

fun Conversation.toPreview(now: Long = System.currentTimeMillis()): ConversationPreview {
    return ConversationPreview(
        personId = peerId,
        preview = latestMessage,
        time = relativeTime(latestAt, now),
        unreadCount = unreadCount,
        isPending = hasQueuedMessages
    )
}

fun Message.toChatMessage(
    localDeviceId: String,
    transferProgress: Int? = null
): ChatMessage {
    val deliveryLabel = when (delivery) {
        DeliveryState.Delivered -> "Delivered"
        DeliveryState.Queued -> "Waiting for contact"
        DeliveryState.Failed -> "Not sent"
    }

    // A photo whose text is exactly "Photo" gets empty text, so only the image shows. Queued
    // outgoing messages show "Waiting" instead of a clock time, only outgoing messages get a
    // status, and progress is clamped to 0..100, so 120 becomes 100.
    return ChatMessage(
        id = id,
        text = if (photo != null && text == "Photo") "" else text,
        time = if (delivery == DeliveryState.Queued && direction == Direction.Outgoing) {
            "Waiting"
        } else {
            // Formatted with the device's default locale and time zone.
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(createdAt))
        },
        sentByMe = senderId == localDeviceId,
        status = if (direction == Direction.Outgoing) deliveryLabel else null,
        photoPath = photo?.localPath,
        photoWidth = photo?.width,
        photoHeight = photo?.height,
        transferProgress = transferProgress?.coerceIn(0, 100),
        createdAt = createdAt
    )
}

/**
 * The "urgent-alert:" prefix sets these ids apart from message ids in the merged timeline, unless
 * a message id already has that form.
 */
fun Knock.toUrgentChatMessage(): ChatMessage {
    return ChatMessage(
        id = "urgent-alert:$id",
        text = message,
        time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(createdAt)),
        sentByMe = direction == Direction.Outgoing,
        status = if (direction == Direction.Outgoing) {
            when (delivery) {
                DeliveryState.Delivered -> "Delivered"
                DeliveryState.Queued -> "Waiting"
                DeliveryState.Failed -> "Not sent"
                // A knock's delivery can be null; an outgoing knock then shows "Delivery unknown".
                null -> "Delivery unknown"
            }
        } else null,
        createdAt = createdAt,
        isUrgentAlert = true
    )
}

fun projectChatTimeline(
    messages: List<Message>,
    knocks: List<Knock>,
    localDeviceId: String,
    transferProgress: Map<String, Int> = emptyMap()
): List<ChatMessage> {
    // Only urgent knocks join the list. Items are sorted by createdAt, then isUrgentAlert, where
    // false sorts before true, then id. So a message and an alert at the same millisecond show the
    // message first, and ties on both resolve by id for a stable order.
    return (messages.map { it.toChatMessage(localDeviceId, transferProgress[it.id]) } +
        knocks.filter { it.urgent }.map { it.toUrgentChatMessage() })
        .sortedWith(compareBy({ it.createdAt }, { it.isUrgentAlert }, { it.id }))
}

fun Knock.toUiKnock(now: Long = System.currentTimeMillis()): KnockRequest {
    return KnockRequest(
        personId = peerId,
        message = message,
        time = relativeTime(createdAt, now),
        urgent = urgent
    )
}

/**
 * Takes the first letter of at most the first two words: " ada  lovelace byron" gives "AL"; blank
 * input gives "?".
 */
fun initialsFor(name: String): String {
    return name
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .take(2)
        .mapNotNull { part -> part.firstOrNull()?.uppercaseChar() }
        .joinToString("")
        .ifBlank { "?" }
}

fun relativeTime(timestamp: Long, now: Long = System.currentTimeMillis()): String {
    // Future timestamps clamp to zero and read "Now". For example, 90 s gives "1 min", 3 h 20 min
    // gives "3 hr", 30 h gives "Yesterday", and 48 h or more gives a short date.
    val delta = (now - timestamp).coerceAtLeast(0L)
    return when {
        delta < 60_000L -> "Now"
        delta < 60 * 60_000L -> "${delta / 60_000L} min"
        delta < 24 * 60 * 60_000L -> "${delta / (60 * 60_000L)} hr"
        delta < 2 * 24 * 60 * 60_000L -> "Yesterday"
        else -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date(timestamp))
    }
}
