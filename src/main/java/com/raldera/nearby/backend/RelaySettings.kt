/*
 * Immutable pair of the relay on/off flag and its server URL.
 */
package com.raldera.nearby.backend

data class RelaySettings(
    val enabled: Boolean,
    val serverUrl: String
)
