/*
 * One diagnostics capture taken at capturedAt: overall health with its issue texts, system, radio,
 * peer, mesh, outbox, database, photo storage, UWB and event details, plus an optional last
 * integrity result.
 */
package com.raldera.nearby.backend

data class TechnicalDiagnosticsSnapshot(
    val capturedAt: Long,
    val health: DiagnosticHealth,
    val healthIssues: List<String>,
    val system: DiagnosticSystemSnapshot,
    val radio: DiagnosticRadioRuntime,
    val peers: List<DiagnosticPeerSnapshot>,
    val mesh: DiagnosticMeshSnapshot,
    val outbox: List<DiagnosticOutboxItem>,
    val databases: List<DiagnosticDatabaseSnapshot>,
    val photoStorage: DiagnosticPhotoStorage,
    val uwb: UwbFeatureState,
    val events: List<DiagnosticEvent>,
    val lastIntegrity: DiagnosticIntegritySnapshot? = null
)
