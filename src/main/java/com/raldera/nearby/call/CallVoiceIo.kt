/*
 * Runs a call's voice audio: capture sends codec-encoded, ciphered frames to a DroppingFrameQueue,
 * and playback reads them from an InputStream. Each direction reports failure through its own
 * callback.
 */
package com.raldera.nearby.call

import java.io.Closeable
import java.io.InputStream

internal interface CallVoiceIo : Closeable {
    fun startCapture(
        codec: VoiceCodec,
        cipher: CallMediaCipher,
        output: DroppingFrameQueue,
        onFailure: (Throwable) -> Unit,
    )

    fun startPlayback(
        codec: VoiceCodec,
        cipher: CallMediaCipher,
        input: InputStream,
        onAuthenticatedFrame: () -> Unit,
        onFailure: (Throwable) -> Unit,
    )

    fun setMuted(muted: Boolean)
}
