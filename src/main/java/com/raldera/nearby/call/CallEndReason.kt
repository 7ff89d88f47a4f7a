/*
 * Lists why a call ended: hang-ups, refusals, timeouts, and failures.
 */
package com.raldera.nearby.call

enum class CallEndReason {
    LocalHangup,
    RemoteHangup,
    Declined,
    Busy,
    Missed,
    Expired,
    Unavailable,
    PermissionDenied,
    MediaFailure,
    SecurityRejected,
    System,
}
