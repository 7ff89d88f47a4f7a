/*
 * Links a message id to a numeric payload id, with the expected size and hash.
 */
package com.raldera.nearby.backend

data class PhotoTransferBinding(
    val messageId: String,
    val payloadId: Long,
    val byteSize: Long,
    val sha256: String
)
