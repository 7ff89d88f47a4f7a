/*
 * Holds a single back-arrow icon as a composable lambda, created once on first use of the object
 * and shared by every caller.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ReadinessScreenSingletons {

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
    }
}
