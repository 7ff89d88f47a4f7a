/*
 * Describes one database: name, schema version, size, per-table counts, optional integrity text.
 */
package com.raldera.nearby.backend

data class DiagnosticDatabaseSnapshot(
    val name: String,
    val schemaVersion: Int,
    val sizeBytes: Long,
    val tableCounts: Map<String, Int>,
    val integrity: String? = null
)
