/*
 * Snapshot of the radio service's state: running, advertising and discovery flags, endpoint and
 * failure counters, start and event timestamps, the last error and recovery reason, and per-peer
 * and per-transfer details.
 */
package com.raldera.nearby.backend

/**
 * Every field has a default, so DiagnosticRadioRuntime() is an idle, empty state and copy() can
 * change single fields while the rest stay the same. Peers are keyed by String and transfers by
 * Long.
 */
data class DiagnosticRadioRuntime(
    val serviceRunning: Boolean = false,
    val serviceStartedAtElapsed: Long = 0L,
    val advertisingActive: Boolean = false,
    val advertisingStarting: Boolean = false,
    val discoveryActive: Boolean = false,
    val discoveryStarting: Boolean = false,
    val endpointsVisible: Int = 0,
    val endpointsFoundTotal: Int = 0,
    val endpointsLostTotal: Int = 0,
    val advertisingStarts: Int = 0,
    val discoveryStarts: Int = 0,
    val surfaceRefreshes: Int = 0,
    val connectionFailures: Int = 0,
    val authenticationFailures: Int = 0,
    val lastAdvertisingStartedAt: Long = 0L,
    val lastDiscoveryStartedAt: Long = 0L,
    val lastDiscoveryEventAt: Long = 0L,
    val lastError: String? = null,
    val lastRecoveryReason: String? = null,
    val lastRecoveryAt: Long = 0L,
    val peers: Map<String, DiagnosticPeerRuntime> = emptyMap(),
    val transfers: Map<Long, DiagnosticTransfer> = emptyMap(),
)
