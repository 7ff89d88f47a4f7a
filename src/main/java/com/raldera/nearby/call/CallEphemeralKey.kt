/*
 * Pairs a call's module-internal private EC key with its shareable encoded public key.
 */
package com.raldera.nearby.call

import java.security.PrivateKey

data class CallEphemeralKey(
    internal val privateKey: PrivateKey,
    val encodedPublicKey: String,
)
