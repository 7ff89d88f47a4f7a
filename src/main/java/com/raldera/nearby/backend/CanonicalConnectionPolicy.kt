package com.raldera.nearby.backend

/**
 * Deterministic duplicate-link tie-breaker.
 * The lexicographically smaller device id must initiate its outgoing connection.
 */
object CanonicalConnectionPolicy {
    fun shouldKeepCandidate(
        localDeviceId: String,
        peerDeviceId: String,
        candidateIncoming: Boolean,
        existingIncoming: List<Boolean>,
    ): Boolean {
        // The first link to a peer is always kept, whichever direction it has.
        if (existingIncoming.isEmpty()) return true
        // Example: local "a" and peer "b" keep a candidate only if it is outgoing and no outgoing
        // link exists yet.
        val shouldInitiate = localDeviceId <= peerDeviceId
        val preferredExists = existingIncoming.any { it != shouldInitiate }
        return !preferredExists && candidateIncoming != shouldInitiate
    }
}
