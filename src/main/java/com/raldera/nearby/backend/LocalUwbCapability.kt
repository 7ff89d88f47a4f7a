/*
 * Records what the local UWB stack supports and allows, and derives readiness and the capability
 * tags advertised to peers.
 */
package com.raldera.nearby.backend

data class LocalUwbCapability(
    val hardwareSupported: Boolean = false,
    val permissionGranted: Boolean = false,
    val available: Boolean = false,
    val distanceSupported: Boolean = false,
    val azimuthSupported: Boolean = false,
    val elevationSupported: Boolean = false,
    val staticStsSupported: Boolean = false,
    val provisionedStsSupported: Boolean = false,
    val backgroundRangingSupported: Boolean = false,
    val statusMessage: String = "Checking UWB support\u2026",
) {
    /**
     * Ready needs hardware, permission, availability and distance support plus either STS mode;
     * azimuth, elevation and background ranging don't affect it.
     */
    val ready: Boolean
        get() = hardwareSupported && permissionGranted && available && distanceSupported &&
            (staticStsSupported || provisionedStsSupported)

    /**
     * photo-v1 is always advertised; UWB tags only appear with hardware support, so flags set
     * without hardware add nothing.
     */
    fun advertisedCapabilities(): Set<String> = buildSet {
        add("photo-v1")
        if (hardwareSupported) {
            add("uwb-v1")
            if (distanceSupported) add("uwb-distance-v1")
            if (azimuthSupported) add("uwb-azimuth-v1")
            if (elevationSupported) add("uwb-elevation-v1")
            if (staticStsSupported) add("uwb-static-sts-v1")
            if (provisionedStsSupported) add("uwb-provisioned-sts-v1")
        }
    }
}
