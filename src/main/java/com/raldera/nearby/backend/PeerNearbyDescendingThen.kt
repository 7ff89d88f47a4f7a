/*
 * Orders peer snapshots by the given comparator, then by isNearby reversed, which for a Boolean
 * puts nearby peers ahead.
 */
package com.raldera.nearby.backend

class PeerNearbyDescendingThen(
    private val first: Comparator<DiagnosticPeerSnapshot>
) : Comparator<DiagnosticPeerSnapshot> {
    override fun compare(a: DiagnosticPeerSnapshot, b: DiagnosticPeerSnapshot): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.peer.isNearby, a.peer.isNearby)
    }
}
