package com.raldera.nearby.ui.model

/**
 * Private to this file, so only code here can construct it.
 */
private data class TimedConversationRequest(
    val request: ConversationContactRequest,
    val createdAt: Long
)
