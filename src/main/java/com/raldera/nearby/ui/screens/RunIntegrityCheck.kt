/*
 * Runs the database integrity checks and marks the integrity action as busy until they finish. The
 * busy state is cleared on both success and failure, and a message reports the outcome.
 */
package com.raldera.nearby.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.raldera.nearby.backend.DiagnosticsManager

internal suspend fun runIntegrityCheck(
    busyAction: MutableState<DiagnosticBusyAction?>,
    diagnostics: DiagnosticsManager,
    context: Context,
    refreshToken: MutableIntState,
) {
    busyAction.value = DiagnosticBusyAction.Integrity
    runCatching {
        diagnostics.runIntegrityChecks()
    }.onSuccess { report ->
        busyAction.value = null
        show(context, if (report.healthy) "All databases passed" else "Integrity issue found")
        // Refresh runs after any completed check, healthy or not; when the check throws, refresh
        // is skipped.
        refresh(refreshToken)
    }.onFailure { error ->
        busyAction.value = null
        show(context, "Check failed: ${error.message ?: "unknown error"}")
    }
}
