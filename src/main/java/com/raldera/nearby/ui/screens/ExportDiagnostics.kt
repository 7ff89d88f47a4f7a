/*
 * Exports a redacted copy of the current diagnostics snapshot and offers the file to other apps
 * through the system share chooser. While the export runs, the busy state shows the export action;
 * it is cleared on both outcomes before any chooser or message appears. Export errors and sharing
 * errors are caught separately, and each is reported through show with its own prefix.
 */
package com.raldera.nearby.ui.screens

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import com.raldera.nearby.backend.DiagnosticsManager
import com.raldera.nearby.backend.TechnicalDiagnosticsSnapshot

internal suspend fun exportDiagnostics(
    busyAction: MutableState<DiagnosticBusyAction?>,
    diagnostics: DiagnosticsManager,
    snapshot: MutableState<TechnicalDiagnosticsSnapshot?>,
    context: Context,
) {
    busyAction.value = DiagnosticBusyAction.Export
    runCatching {
        diagnostics.exportRedacted(snapshot.value)
    }.onSuccess { file ->
        busyAction.value = null
        runCatching {
            // The authority must match a FileProvider declared as the package name plus ".files";
            // getUriForFile throws if the file lies outside that provider's paths, which the inner
            // onFailure reports.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
            val share =
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Offgrid diagnostics")
                    // Without this grant the receiving app could not read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            context.startActivity(Intent.createChooser(share, "Share diagnostics"))
        }.onFailure { error ->
            show(context, "Could not open sharing: ${error.message ?: "unknown error"}")
        }
    }.onFailure { error ->
        busyAction.value = null
        show(context, "Export failed: ${error.message ?: "unknown error"}")
    }
}
