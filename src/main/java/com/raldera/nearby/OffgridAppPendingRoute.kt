/*
 * Navigates to the canonical form of a pending notification route, keeping a single copy on top,
 * then reports it handled.
 */
package com.raldera.nearby

import androidx.navigation.NavHostController

internal suspend fun handlePendingRoute(
    pendingRoute: String?,
    navController: NavHostController,
    onRouteHandled: () -> Unit,
) {
    // A null route returns without calling onRouteHandled.
    val route = pendingRoute ?: return
    if (isSupportedNotificationRoute(route)) {
        navController.navigate(canonicalNotificationRoute(route)) {
            launchSingleTop = true
        }
    }
    // Also runs for unsupported routes, so those are consumed without navigating.
    onRouteHandled()
}
