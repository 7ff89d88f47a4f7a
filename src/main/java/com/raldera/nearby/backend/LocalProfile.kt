/*
 * Describes this device's identity; encryption key and capabilities default to empty.
 */
package com.raldera.nearby.backend

data class LocalProfile(
    val deviceId: String,
    val displayName: String,
    val publicKey: String,
    val encryptionPublicKey: String = "",
    val capabilities: Set<String> = emptySet(),
)
