/*
 * Gives each conversation index a content type; every index yields null, so all rows share one
 * type.
 */
package com.raldera.nearby.ui.screens

import com.raldera.nearby.ui.model.ConversationPreview

class ConversationContentType(
    private val items: List<ConversationPreview>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
