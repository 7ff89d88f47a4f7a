package com.raldera.nearby.backend

internal data class EncodedEnvelope(
    val envelope: WireEnvelope,
    val bytes: ByteArray,
)
