package com.raldera.nearby.call

/** Independent authenticated media-stream traffic keys. */
internal data class CallMediaKeys(
    val send: CallMediaCipher,
    val receive: CallMediaCipher,
) {
    /** The same call can never reuse a route-independent AES-GCM nonce. */
    fun forRoute(route: CallRoute): CallMediaKeys = CallMediaKeys(
        send = send.domainSeparated(route),
        receive = receive.domainSeparated(route),
    )
}
