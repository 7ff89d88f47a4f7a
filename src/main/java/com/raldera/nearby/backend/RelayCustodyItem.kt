/*
 * Holds an origin ID and an envelope ID with a SHA-256 string, plus an optional blob hash that
 * defaults to null.
 */
package com.raldera.nearby.backend

data class RelayCustodyItem(
    val originId: String,
    val envelopeId: String,
    val sha256: String,
    val blobSha256: String? = null
)
