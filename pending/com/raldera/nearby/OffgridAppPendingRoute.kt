package com.raldera.nearby

import androidx.navigation.NavHostController

private suspend fun handlePendingRoute(
    pendingRoute: String?,
    navController: NavHostController,
    onRouteHandled: () -> Unit,
) {
    // A null route returns without calling onRouteHandled.
    val route = pendingRoute ?: return
    if (route.isSupportedNotificationRoute()) {
        // launchSingleTop avoids stacking a duplicate when that destination is already on top.
        navController.navigate(route.canonicalNotificationRoute()) {
            launchSingleTop = true
        }
    }
    // Unsupported routes are reported handled too, so they are dropped.
    onRouteHandled()
}
