/*
 * Pairs an encrypted voice payload with its sequence number.
 */
package com.raldera.nearby.call

data class EncryptedVoiceFrame(
  val sequence: Long,
  val ciphertext: ByteArray,
)
