/*
 * Outcome of a relay upload: duplicate flag and server sequence number.
 */
package com.raldera.nearby.backend

data class RelayUploadResult(
    val duplicate: Boolean,
    val serverSequence: Long
)
