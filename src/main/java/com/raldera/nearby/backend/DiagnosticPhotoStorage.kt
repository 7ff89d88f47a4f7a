/*
 * Snapshot of photo file counts and byte sizes for each storage area, all zero by default.
 */
package com.raldera.nearby.backend

data class DiagnosticPhotoStorage(
    val conversationFiles: Int = 0,
    val conversationBytes: Long = 0L,
    val relayFiles: Int = 0,
    val relayBytes: Long = 0L,
    val relayLimitBytes: Long = 0L,
    val temporaryFiles: Int = 0,
    val temporaryBytes: Long = 0L,
)
