/*
 * Immutable incoming request from personId, defaulting to non-urgent with count one.
 */
package com.raldera.nearby.ui.model

data class KnockRequest(
    val personId: String,
    val message: String,
    val time: String,
    val urgent: Boolean = false,
    val requestCount: Int = 1,
)
