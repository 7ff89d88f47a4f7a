/*
 * Theme choices for SignalTheme: System follows the device dark-mode setting, while Light and Dark
 * force their scheme.
 */
package com.raldera.nearby.ui.theme

enum class ThemeMode { System, Light, Dark }
