/*
 * Turns a list index into a key by passing the index and the conversation at that index to the
 * supplied key function.
 */
package com.raldera.nearby.ui.screens

import com.raldera.nearby.ui.model.ConversationPreview

class ConversationItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<ConversationPreview>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
