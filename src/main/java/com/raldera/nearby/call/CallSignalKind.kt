/*
 * Lists the call signal kinds, which decode matches by exact name.
 */
package com.raldera.nearby.call

enum class CallSignalKind {
    Invite,
    Accept,
    Decline,
    Busy,
    Hangup,
    Missed,
    MediaRefresh,
    WebRtcOffer,
    WebRtcAnswer,
    IceCandidate,
}
