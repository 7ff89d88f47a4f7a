/*
 * Bundles a navigation route with its label and selected/unselected icons.
 */
package com.raldera.nearby

import androidx.compose.ui.graphics.vector.ImageVector

data class MainDestination(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
