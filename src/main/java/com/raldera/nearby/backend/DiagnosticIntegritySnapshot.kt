/*
 * Stores integrity-check results for three databases and when they were checked.
 */
package com.raldera.nearby.backend

data class DiagnosticIntegritySnapshot(
    val checkedAt: Long,
    val mainDatabase: String,
    val meshDatabase: String,
    val diagnosticsDatabase: String
) {
    /**
     * True only if all three results equal "ok", ignoring case.
     */
    val healthy: Boolean
        get() = listOf(mainDatabase, meshDatabase, diagnosticsDatabase).all { it.equals("ok", ignoreCase = true) }
}
