/*
 * Photo metadata keyed by message id, the same fields as PhotoAttachment minus the local path.
 */
package com.raldera.nearby.backend

data class PhotoSpec(
    val messageId: String,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String,
    val width: Int,
    val height: Int
)
