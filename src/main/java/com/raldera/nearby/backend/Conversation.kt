/*
 * One peer's chat summary: latest message and time, unread count, queue flag.
 */
package com.raldera.nearby.backend

data class Conversation(
    val peerId: String,
    val latestMessage: String,
    val latestAt: Long,
    val unreadCount: Int,
    val hasQueuedMessages: Boolean,
)
