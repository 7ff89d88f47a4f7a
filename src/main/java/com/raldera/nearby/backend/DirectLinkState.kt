/*
 * Holds a link's quality plus connection and last-update times; updatedAt defaults to connectedAt.
 */
package com.raldera.nearby.backend

data class DirectLinkState(
    val quality: NearbyLinkQuality = NearbyLinkQuality.Unknown,
    val connectedAt: Long,
    val updatedAt: Long = connectedAt,
)
