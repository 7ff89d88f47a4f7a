/*
 * Callback with no arguments that passes the send function and draft state to sendDraft.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.runtime.MutableState

internal class SendDraftAction(
    private val onSendMessage: (String) -> Boolean,
    private val draftDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        sendDraft(onSendMessage, draftDelegate)
    }
}
