/*
 * Builds the app theme from a ThemeMode. A single dark-or-light decision selects both the
 * ColorScheme and the extended colors and sets the icon contrast of the system bars. It then wraps
 * content in an extended-color provider around MaterialTheme, and composables read that set
 * through MaterialTheme.signalColors.
 */
package com.raldera.nearby.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun SignalTheme(
    themeMode: ThemeMode = ThemeMode.System,
    content: @Composable () -> Unit
) {
    val useDarkTheme = when (themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val scheme = if (useDarkTheme) DarkSignalScheme else LightSignalScheme
    val extendedColors = if (useDarkTheme) DarkExtendedColors else LightExtendedColors

    val view = LocalView.current
    // Edit mode means a layout preview with no real Activity window, so window styling is skipped
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow each theme
        // change.
        SideEffect {
            val activity = view.context as Activity
            val windowInsetsController = WindowCompat.getInsetsController(activity.window, view)
            // A light background turns on light bar appearance, which makes the system draw dark
            // icons on the bars.
            val isLightBackground = !useDarkTheme
            windowInsetsController.isAppearanceLightStatusBars = isLightBackground
            windowInsetsController.isAppearanceLightNavigationBars = isLightBackground
        }
    }

    CompositionLocalProvider(LocalSignalExtendedColors provides extendedColors) {
        MaterialTheme(
            colorScheme = scheme,
            typography = SignalTypography,
            shapes = SignalShapes,
            content = content
        )
    }
}

/**
 * Returns the nearest provided set, or LightExtendedColors outside any SignalTheme.
 */
val MaterialTheme.signalColors: SignalExtendedColors
    @Composable
    get() = LocalSignalExtendedColors.current
