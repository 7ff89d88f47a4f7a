/*
 * Refreshes capabilities immediately, passing true, when UWB state changes.
 */
package com.raldera.nearby.backend

internal suspend fun UwbCoordinator.refreshOnUwbStateChanged() {
    refreshCapabilitiesNow(true)
}
