/*
 * Internal pairing of a File with a SHA-256 string.
 */
package com.raldera.nearby.backend

import java.io.File

internal data class EncryptedRelayBlob(
    val file: File,
    val sha256: String,
)
