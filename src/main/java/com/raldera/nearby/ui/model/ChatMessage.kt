/*
 * Holds one chat message for display, with optional photo size and transfer progress; unset fields
 * default to null, zero or false.
 */
package com.raldera.nearby.ui.model

data class ChatMessage(
    val id: String,
    val text: String,
    val time: String,
    val sentByMe: Boolean,
    val status: String? = null,
    val photoPath: String? = null,
    val photoWidth: Int? = null,
    val photoHeight: Int? = null,
    val transferProgress: Int? = null,
    val createdAt: Long = 0L,
    val isUrgentAlert: Boolean = false,
)
