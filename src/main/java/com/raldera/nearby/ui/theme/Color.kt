/*
 * Defines the app's palette: one full Material 3 color scheme each for light and dark, plus a
 * matching pair of extra color sets for roles that ColorScheme lacks. SignalTheme picks one scheme
 * and one extra set from the same dark-mode decision. It passes the scheme to MaterialTheme and
 * provides the extra set through LocalSignalExtendedColors.
 */
package com.raldera.nearby.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Base colors shared by both schemes; SignalBlue and SignalBlueLight trade places between primary
 * and inversePrimary in the light and dark schemes.
 */
val SignalBlue = Color(0xFF3D5AFE)
val SignalBlueLight = Color(0xFF8EA2FF)
val SignalInk = Color(0xFF161A18)
val SignalPaper = Color(0xFFF7F8F6)
val SignalNight = Color(0xFF0E1110)

/**
 * Any role not passed here falls back to the lightColorScheme default rather than to a value
 * derived from the colors below.
 */
val LightSignalScheme: ColorScheme = lightColorScheme(
    primary = SignalBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9EDFF),
    onPrimaryContainer = Color(0xFF17224F),
    inversePrimary = SignalBlueLight,
    secondary = Color(0xFF56605B),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EDE9),
    onSecondaryContainer = Color(0xFF27302B),
    tertiary = Color(0xFF006C4C),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFB8F3D9),
    onTertiaryContainer = Color(0xFF003826),
    background = SignalPaper,
    onBackground = SignalInk,
    surface = Color(0xFFFEFFFD),
    onSurface = SignalInk,
    surfaceVariant = Color(0xFFEEF1EE),
    onSurfaceVariant = Color(0xFF69716D),
    inverseSurface = SignalInk,
    inverseOnSurface = Color(0xFFF2F5F2),
    error = Color(0xFFB5472E),
    onError = Color.White,
    errorContainer = Color(0xFFFFDBD2),
    onErrorContainer = Color(0xFF3C0A00),
    outline = Color(0xFFD8DEDA),
    outlineVariant = Color(0xFFE4E8E5),
    scrim = Color.Black
)

/**
 * Any role not passed here falls back to the darkColorScheme default, so a role added only to the
 * light scheme is not mirrored here.
 */
val DarkSignalScheme: ColorScheme = darkColorScheme(
    primary = SignalBlueLight,
    onPrimary = Color(0xFF0F1B52),
    primaryContainer = Color(0xFF27325D),
    onPrimaryContainer = Color(0xFFE7EBFF),
    inversePrimary = SignalBlue,
    secondary = Color(0xFFBDC7C1),
    onSecondary = Color(0xFF27302B),
    secondaryContainer = Color(0xFF303833),
    onSecondaryContainer = Color(0xFFDCE5DF),
    tertiary = Color(0xFF55D69B),
    onTertiary = Color(0xFF003824),
    tertiaryContainer = Color(0xFF005238),
    onTertiaryContainer = Color(0xFFB7F4D7),
    background = SignalNight,
    onBackground = Color(0xFFF3F5F3),
    surface = Color(0xFF151917),
    onSurface = Color(0xFFF3F5F3),
    surfaceVariant = Color(0xFF1C211E),
    onSurfaceVariant = Color(0xFF9DA6A1),
    inverseSurface = Color(0xFFF1F4F1),
    inverseOnSurface = Color(0xFF1C201E),
    error = Color(0xFFFFB4A3),
    onError = Color(0xFF611300),
    errorContainer = Color(0xFF842200),
    onErrorContainer = Color(0xFFFFDAD0),
    outline = Color(0xFF3A423E),
    outlineVariant = Color(0xFF292F2C),
    scrim = Color.Black
)

/**
 * urgent repeats the light scheme's error value, so changing one without the other makes them
 * differ.
 */
val LightExtendedColors = SignalExtendedColors(
    available = Color(0xFF16865B),
    availableContainer = Color(0xFFDDF7EA),
    urgent = Color(0xFFB5472E),
    urgentContainer = Color(0xFFFFE8E2),
    subtleAccent = Color(0xFFF1F3FF)
)

/**
 * available repeats the dark scheme's tertiary value.
 */
val DarkExtendedColors = SignalExtendedColors(
    available = Color(0xFF55D69B),
    availableContainer = Color(0xFF123B2C),
    urgent = Color(0xFFFF896F),
    urgentContainer = Color(0xFF47231C),
    subtleAccent = Color(0xFF1C2444)
)

/**
 * staticCompositionLocalOf recomposes the whole provided subtree when the value changes instead of
 * tracking individual reads, which suits a value that changes only when the theme switches.
 * Reading it outside any provider yields LightExtendedColors.
 */
val LocalSignalExtendedColors =
    staticCompositionLocalOf { LightExtendedColors }
