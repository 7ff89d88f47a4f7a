package com.raldera.nearby.backend

/**
 * Receiver-side decisions returned in a Find response.
 */
enum class FindDecision {
    /** Start this one ranging session now. */
    AllowNow,

    /** Start this session and allow later sessions as well. */
    AlwaysAllow,

    /** Explicitly deny the request for this session. */
    Reject,
}
