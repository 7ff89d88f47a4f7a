/*
 * Holds one snapshot of local UWB capability, any pending incoming request, and the session.
 */
package com.raldera.nearby.backend

data class UwbFeatureState(
    val localCapability: LocalUwbCapability = LocalUwbCapability(),
    val incomingRequest: IncomingFindRequest? = null,
    val session: UwbSessionState = UwbSessionState()
)
