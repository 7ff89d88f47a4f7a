/*
 * Records one diagnostic event with two time values, timestamp and elapsedRealtime; peer, packet
 * and details are optional.
 */
package com.raldera.nearby.backend

data class DiagnosticEvent(
    val id: String,
    val timestamp: Long,
    val elapsedRealtime: Long,
    val category: DiagnosticCategory,
    val severity: DiagnosticSeverity,
    val code: String,
    val message: String,
    val peerId: String? = null,
    val packetId: String? = null,
    val details: Map<String, String> = emptyMap()
)
