/*
 * Pairs a WireEnvelope with a ByteArray of its bytes.
 */
package com.raldera.nearby.backend

data class EncodedEnvelope(
    val envelope: WireEnvelope,
    val bytes: ByteArray,
)
