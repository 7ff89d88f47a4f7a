/*
 * Records one payload transfer with a peer and derives progress and throughput from its byte
 * counts and timestamps.
 */
package com.raldera.nearby.backend

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class DiagnosticTransfer(
    val payloadId: Long,
    val peerId: String,
    val packetId: String?,
    val kind: String,
    val direction: DiagnosticTransferDirection,
    val totalBytes: Long,
    val transferredBytes: Long = 0L,
    val startedAtElapsed: Long,
    val lastActivityElapsed: Long,
    val completed: Boolean = false,
    val failedReason: String? = null
) {
    /**
     * Clamped to 0..totalBytes, so 150 of 100 gives 100; a non-positive total gives 0.
     */
    val percent: Int
        get() = if (totalBytes <= 0L) 0 else (transferredBytes.coerceIn(0L, totalBytes) * 100L / totalBytes).toInt()

    val bytesPerSecond: Long
        get() {
            // At least 1 ms avoids dividing by zero; 5000 bytes over 2000 ms gives 2500.
            val elapsed = (lastActivityElapsed - startedAtElapsed).coerceAtLeast(1L)
            return transferredBytes * 1000L / elapsed
        }
}
