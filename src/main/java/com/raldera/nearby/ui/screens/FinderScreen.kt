package com.raldera.nearby.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * AutoMirrored flips the arrow in right-to-left layouts; "Back" labels it for screen readers.
 */
@Composable private fun BackIcon() { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
