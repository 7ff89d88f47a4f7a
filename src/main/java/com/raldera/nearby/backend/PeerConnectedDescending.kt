/*
 * Puts peers whose runtime reports connected before the rest; a null runtime counts as not
 * connected.
 */
package com.raldera.nearby.backend

class PeerConnectedDescending : Comparator<DiagnosticPeerSnapshot> {
    override fun compare(a: DiagnosticPeerSnapshot, b: DiagnosticPeerSnapshot): Int =
        compareValues(b.runtime?.isConnected == true, a.runtime?.isConnected == true)
}
