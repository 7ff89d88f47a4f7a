package com.raldera.nearby.call

/** Looks up who a peer is for the call layer; null for a peer that is not known. */
interface CallAuthorization {
    fun peer(peerId: String): CallPeer?
}
