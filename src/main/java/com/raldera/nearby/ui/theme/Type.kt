/*
 * Builds a Material 3 Typography in which ten text roles share one sans-serif family, with sizes
 * stepping down from 36sp to 11sp and letter spacing going from tight at large sizes to loose at
 * small ones.
 */
package com.raldera.nearby.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/**
 * Every style below reads this one value, so swapping it changes the whole scale at once;
 * FontFamily.SansSerif resolves to the platform's generic sans-serif, so no font resources are
 * needed.
 */
private val SignalFontFamily: GenericFontFamily = FontFamily.SansSerif

/**
 * Roles not passed here, such as displayLarge, displayMedium, headlineSmall, titleSmall and
 * bodySmall, keep the Material 3 defaults rather than this family. Letter spacing runs against
 * size: displaySmall at 36sp is pulled in by -0.8sp, while titleMedium and both body styles leave
 * it unspecified and labelSmall at 11sp is spread by 0.8sp. Line height is about 1.17 to 1.3 times
 * the size for display, headline and title roles (36sp over 42sp) but 1.5 times for bodyLarge
 * (16sp over 24sp).
 */
val SignalTypography: Typography =
        Typography(
            displaySmall =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 42.sp,
                    letterSpacing = (-0.8).sp
                ),
            headlineLarge =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 36.sp,
                    letterSpacing = (-0.5).sp
                ),
            headlineMedium =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 30.sp,
                    letterSpacing = (-0.3).sp
                ),
            titleLarge =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 26.sp,
                    letterSpacing = (-0.1).sp
                ),
            titleMedium =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp
                ),
            bodyLarge =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 24.sp
                ),
            bodyMedium =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp
                ),
            labelLarge =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp,
                    letterSpacing = 0.1.sp
                ),
            labelMedium =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    letterSpacing = 0.4.sp
                ),
            labelSmall =
                TextStyle(
                    fontFamily = SignalFontFamily,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                    letterSpacing = 0.8.sp
                )
        )
