package com.raldera.nearby.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun DiscoveryDetailsIcon() {
    // The content description gives screen readers a spoken label for this otherwise unlabeled
    // icon.
    Icon(Icons.Outlined.MoreHoriz, contentDescription = "Discovery details")
}
