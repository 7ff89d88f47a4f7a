/*
 * Lets callers request a transport diagnostic action, optionally aimed at one peer.
 */
package com.raldera.nearby.backend

interface DiagnosticsTransportControl {
    fun performDiagnosticAction(
        action: DiagnosticTransportAction,
        peerId: String? = null
    ): DiagnosticActionResult
}
