/*
 * Immutable request summary: kind, preview text, urgency, count, and messaging block flag.
 */
package com.raldera.nearby.ui.model

data class ConversationContactRequest(
    val kind: ConversationRequestKind,
    val preview: String,
    val urgent: Boolean = false,
    val count: Int = 1,
    val blocksMessaging: Boolean = false,
)
