package com.raldera.nearby.call

/**
 * Outcome of an attempt to start a call.
 */
sealed interface CallStartResult {
    /** Call is dialling; [callId] identifies it. */
    data class Started(val callId: String) : CallStartResult

    /** A required permission has not been granted. */
    data object PermissionDenied : CallStartResult

    /** The peer can't be reached, so there's nothing to dial. */
    data object MissingPeer : CallStartResult

    /** The call was refused by policy. */
    data object Blocked : CallStartResult

    /** Either side is already on a call. */
    data object Busy : CallStartResult

    /** This peer isn't an accepted friend. */
    data object NotFriends : CallStartResult

}
