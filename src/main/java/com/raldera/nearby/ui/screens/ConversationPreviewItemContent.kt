/*
 * Renders one conversation row in a lazy list: it picks the item by index, resolves its person
 * from the map, builds a remembered click action, and draws a divider between rows.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.raldera.nearby.ui.model.ConversationPreview
import com.raldera.nearby.ui.model.Person

class ConversationPreviewItemContent(
    private val items: List<ConversationPreview>,
    private val peopleById: Map<String, Person>,
    private val onConversationClick: (String) -> Unit,
    private val recentConversations: List<ConversationPreview>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        val person = peopleById[conversation.personId]
            ?: unknownChatPerson(conversation.personId)
        // Keyed on the callback and the conversation, so recomposition reuses the same action
        // instance until either one changes.
        val onClick = remember(onConversationClick, conversation) {
            ConversationClickAction(onConversationClick, conversation)
        }
        ConversationRow(
            conversation = conversation,
            person = person,
            onClick = onClick
        )
        // With three recent conversations lastIndex is 2, so dividers follow indices 0 and 1 only.
        if (index < recentConversations.lastIndex) {
            ListDivider()
        }
    }
}
