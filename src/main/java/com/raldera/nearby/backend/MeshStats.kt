/*
 * Counts of cached mesh packets and photos, both defaulting to zero.
 */
package com.raldera.nearby.backend

data class MeshStats(
    val cachedPackets: Int = 0,
    val cachedPhotos: Int = 0,
)
