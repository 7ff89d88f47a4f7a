/*
 * Tells which of the two request kinds a ConversationContactRequest carries.
 */
package com.raldera.nearby.ui.model

enum class ConversationRequestKind {
    Contact,
    Friend,
}
