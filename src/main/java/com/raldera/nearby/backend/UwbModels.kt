/*
 * Decides whether a peer can be found over UWB. Each check must pass, and the last one needs at
 * least one STS mode that both sides support.
 */
package com.raldera.nearby.backend

fun canFindWithUwb(
    friendshipState: FriendshipState,
    isConnected: Boolean,
    localCapability: LocalUwbCapability,
    peerCapabilities: Set<String>,
): Boolean = friendshipState == FriendshipState.Friend &&
    isConnected &&
    localCapability.ready &&
    peerCapabilities.contains("uwb-v1") &&
    hasSharedUwbSecurity(localCapability, peerCapabilities)

fun hasSharedUwbSecurity(
    localCapability: LocalUwbCapability,
    peerCapabilities: Set<String>,
): Boolean {
    // For example, if local supports only static STS and the peer advertises only the provisioned
    // tag, both flags are false.
    val provisioned =
        localCapability.provisionedStsSupported &&
            peerCapabilities.contains("uwb-provisioned-sts-v1")
    val static =
        localCapability.staticStsSupported &&
            peerCapabilities.contains("uwb-static-sts-v1")
    return provisioned || static
}
