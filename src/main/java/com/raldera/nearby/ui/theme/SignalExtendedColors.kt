/*
 * Holds the extra semantic colors missing from Material's ColorScheme, supplied per light or dark
 * theme through LocalSignalExtendedColors.
 */
package com.raldera.nearby.ui.theme

import androidx.compose.ui.graphics.Color

data class SignalExtendedColors(
    val available: Color,
    val availableContainer: Color,
    val urgent: Color,
    val urgentContainer: Color,
    val subtleAccent: Color
)
