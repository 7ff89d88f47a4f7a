/*
 * Orders peer snapshots by the given comparator, then alphabetically by display name.
 */
package com.raldera.nearby.backend

import java.util.Locale

class PeerDisplayNameAscendingThen(
    private val first: Comparator<DiagnosticPeerSnapshot>
) : Comparator<DiagnosticPeerSnapshot> {
    override fun compare(a: DiagnosticPeerSnapshot, b: DiagnosticPeerSnapshot): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary

        // Lowercasing with Locale.ROOT makes the tie-break case-insensitive and independent of the
        // device locale, so "alice" and "Alice" compare equal.
        return compareValues(
            a.peer.displayName.lowercase(Locale.ROOT),
            b.peer.displayName.lowercase(Locale.ROOT)
        )
    }
}
