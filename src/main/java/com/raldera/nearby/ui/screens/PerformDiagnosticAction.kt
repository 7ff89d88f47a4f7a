/*
 * Adapts the two-argument action callback to a class that holds the diagnostics manager, context
 * and refresh counter. Each call forwards the action and its optional detail, together with those
 * stored values, unchanged to perform.
 */
package com.raldera.nearby.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.raldera.nearby.backend.DiagnosticTransportAction
import com.raldera.nearby.backend.DiagnosticsManager

internal class PerformDiagnosticAction(
    private val diagnostics: DiagnosticsManager,
    private val context: Context,
    private val refreshToken: MutableIntState,
) : (DiagnosticTransportAction, String?) -> Unit {
    override fun invoke(
        action: DiagnosticTransportAction,
        detail: String?,
    ) {
        perform(diagnostics, context, refreshToken, action, detail)
    }
}
