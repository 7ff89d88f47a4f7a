/*
 * Five telecom call-control operations, from answering a call to changing its audio route.
 */
package com.raldera.nearby.call

internal enum class TelecomControlOperation {
    Answer,
    SetActive,
    SetInactive,
    Disconnect,
    ChangeAudioRoute,
}
