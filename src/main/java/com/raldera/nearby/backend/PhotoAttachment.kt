/*
 * Immutable record that ties a message id to a stored photo file and its metadata.
 */
package com.raldera.nearby.backend

data class PhotoAttachment(
    val messageId: String,
    val localPath: String,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String,
    val width: Int,
    val height: Int
)
