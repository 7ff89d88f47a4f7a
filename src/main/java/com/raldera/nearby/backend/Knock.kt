/*
 * Holds one knock with a peer; delivery stays null unless supplied.
 */
package com.raldera.nearby.backend

data class Knock(
    val id: String,
    val peerId: String,
    val direction: Direction,
    val status: RequestStatus,
    val message: String,
    val urgent: Boolean,
    val createdAt: Long,
    val delivery: DeliveryState? = null,
)
