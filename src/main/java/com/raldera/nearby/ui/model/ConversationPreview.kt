/*
 * Immutable conversation list row keyed by personId, defaulting to unread zero and not pending.
 */
package com.raldera.nearby.ui.model

data class ConversationPreview(
    val personId: String,
    val preview: String,
    val time: String,
    val unreadCount: Int = 0,
    val isPending: Boolean = false,
)
