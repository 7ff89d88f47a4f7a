package com.raldera.nearby.backend

/** Version, algorithm, key and nonce describing a relay blob. */
data class RelayBlobDescriptor(
    val version: Int,
    val algorithm: String,
    val key: ByteArray,
    val nonce: ByteArray,
)
