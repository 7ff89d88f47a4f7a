package com.raldera.nearby.call

/**
 * Makes a CallVoiceIo for a session; as a fun interface it can be passed as a lambda.
 */
internal fun interface CallVoiceIoFactory {
    fun create(session: CallSession): CallVoiceIo
}
