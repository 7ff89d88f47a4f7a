/*
 * Reports packet and photo cache usage against its limits; the defaults describe an empty cache
 * capped at 512 packets and 64 MiB of photos.
 */
package com.raldera.nearby.backend

data class DiagnosticMeshSnapshot(
    val cachedPackets: Int = 0,
    val cachedPhotos: Int = 0,
    val cachedPhotoBytes: Long = 0L,
    val packetLimit: Int = 512,
    val photoLimitBytes: Long = 67_108_864L,
    val packets: List<DiagnosticMeshPacket> = emptyList(),
)
