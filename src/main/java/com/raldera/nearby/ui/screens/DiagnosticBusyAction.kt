/*
 * The two diagnostic actions, Integrity and Export, that can be in progress.
 */
package com.raldera.nearby.ui.screens

internal enum class DiagnosticBusyAction {
    Integrity,
    Export
}
