/*
 * Abstracts the transport that carries call media. start returns the chosen route or null and
 * reports readiness and failure through its callbacks.
 */
package com.raldera.nearby.call

internal interface CallMediaEngine {
    fun isAvailable(peerId: String): Boolean
    suspend fun start(
        session: CallSession,
        codec: VoiceCodec,
        keys: CallMediaKeys,
        onReady: (String) -> Unit,
        onFailure: (String, Throwable) -> Unit,
    ): CallRoute?
    fun setMuted(muted: Boolean)
    fun stop(callId: String)
}
