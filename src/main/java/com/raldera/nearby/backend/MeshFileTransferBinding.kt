/*
 * Value type pairing a payload id with packet ids, byte size and SHA-256 text.
 */
package com.raldera.nearby.backend

data class MeshFileTransferBinding(
    val originId: String,
    val envelopeId: String,
    val payloadId: Long,
    val byteSize: Long,
    val sha256: String,
)
