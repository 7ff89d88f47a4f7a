/*
 * Renders one knock request row by index: it resolves the person and the unread count of any
 * conversation with the same personId, then draws a divider between rows.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.raldera.nearby.ui.model.ConversationPreview
import com.raldera.nearby.ui.model.KnockRequest
import com.raldera.nearby.ui.model.Person

class RequestItemContent(
    private val items: List<KnockRequest>,
    private val peopleById: Map<String, Person>,
    private val conversationsById: Map<String, ConversationPreview>,
    private val onRequestClick: (String) -> Unit,
    private val requests: List<KnockRequest>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        val person = peopleById[request.personId] ?: unknownChatPerson(request.personId)
        // If there is no conversation for this person, the unread count is 0.
        val unreadCount = conversationsById[request.personId]?.unreadCount ?: 0
        // Remembered on the callback and the request, so recomposition reuses one action instance.
        val onClick = remember(onRequestClick, request) { RequestClickAction(onRequestClick, request) }
        RequestRow(
            request = request,
            person = person,
            unreadCount = unreadCount,
            onClick = onClick
        )
        // With two requests lastIndex is 1, so only index 0 is followed by a divider.
        if (index < requests.lastIndex) ListDivider()
    }
}
