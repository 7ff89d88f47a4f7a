package com.raldera.nearby.backend

/**
 * Lifecycle state reported by a transport backend.
 */
enum class TransportState {
    /** Nothing running. */
    Stopped,

    Starting,

    Active,

    /** A needed permission is missing. */
    PermissionRequired,

    Error,
}
