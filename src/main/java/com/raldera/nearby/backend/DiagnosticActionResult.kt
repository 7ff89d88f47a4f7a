/*
 * Result of a diagnostic action: whether it was accepted, plus a message.
 */
package com.raldera.nearby.backend

data class DiagnosticActionResult(val accepted: Boolean, val message: String)
