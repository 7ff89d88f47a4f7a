/*
 * Wraps a conversation so that invoking it passes that conversation's personId to the supplied
 * click callback.
 */
package com.raldera.nearby.ui.screens

import com.raldera.nearby.ui.model.ConversationPreview

internal class ConversationClickAction(
    private val onConversationClick: (String) -> Unit,
    private val conversation: ConversationPreview
) : () -> Unit {
    override fun invoke() {
        onConversationClick(conversation.personId)
    }
}
