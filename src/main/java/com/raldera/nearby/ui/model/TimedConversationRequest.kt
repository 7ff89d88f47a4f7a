package com.raldera.nearby.ui.model

/**
 * Internal to the module, so the projections in this package can construct it.
 */
internal data class TimedConversationRequest(
    val request: ConversationContactRequest,
    val createdAt: Long
)
