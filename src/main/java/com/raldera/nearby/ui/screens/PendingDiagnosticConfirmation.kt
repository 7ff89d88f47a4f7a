/*
 * Lists the diagnostic actions that wait for the user to confirm; of these, only Disconnect
 * carries data, a peer id and a name.
 */
package com.raldera.nearby.ui.screens

internal sealed interface PendingDiagnosticConfirmation {
    data object ClearEvents : PendingDiagnosticConfirmation
    data object KillApp : PendingDiagnosticConfirmation
    data object HideTechnical : PendingDiagnosticConfirmation
    data class Disconnect(val peerId: String, val name: String) : PendingDiagnosticConfirmation
}
