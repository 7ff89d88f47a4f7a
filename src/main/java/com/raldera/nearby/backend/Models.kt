package com.raldera.nearby.backend

/**
 * Capability values carry their version suffix, so a changed string is a different capability.
 */
const val MESH_CAPABILITY = "mesh-v1"
const val PHOTO_CAPABILITY = "photo-v1"
const val E2EE_CAPABILITY = "e2ee-hpke-v1"
// Opt-in indirect-packet relay, separate from MESH_CAPABILITY.
const val RELAY_CAPABILITY = "relay-v1"
// Caller-pinned UWB static-STS proof-of-possession.
const val UWB_STATIC_STS_CAPABILITY = "uwb-static-sts-v1"
// Provisioned UWB STS identity.
const val UWB_PROVISIONED_STS_CAPABILITY = "uwb-provisioned-sts-v1"
/**
 * Relays are accepted at hops 1 through 6 but forwarded only below 6.
 */
const val MAX_MESH_HOPS = 6

/**
 * Opt-in UWB range capabilities.
 */
const val UWB_CAPABILITY = "uwb-v1"
const val UWB_DISTANCE_CAPABILITY = "uwb-distance-v1"
const val UWB_ELEVATION_CAPABILITY = "uwb-elevation-v1"
const val UWB_AZIMUTH_CAPABILITY = "uwb-azimuth-v1"
