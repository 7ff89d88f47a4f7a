/*
 * Immutable nearby person whose blocked and favorite flags default false, and whose note and
 * connection default null, so readers must handle null.
 */
package com.raldera.nearby.ui.model

data class Person(
    val id: String,
    val name: String,
    val initials: String,
    val presence: Presence,
    val signal: SignalStrength,
    val isFriend: Boolean,
    val isBlocked: Boolean = false,
    val isFavorite: Boolean = false,
    val note: String? = null,
    val connection: PersonConnection? = null,
)
