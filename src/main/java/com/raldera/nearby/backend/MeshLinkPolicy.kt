/*
 * Decides whether a peer id may link, using a set of blocked ids kept in private shared
 * preferences under fixed names. Outside debuggable builds every peer is allowed and the blocked
 * set reads as empty.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo

class MeshLinkPolicy(context: Context) {
    private val appContext = context.applicationContext
    // Peer blocking only applies to debuggable builds.
    private val enabled = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    private val preferences: SharedPreferences = appContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun allows(peerId: String): Boolean =
        !enabled || peerId !in blockedPeerIds()

    /**
     * Preferences are read on every call, so edits apply at once; toSet returns a copy of the
     * stored set.
     */
    fun blockedPeerIds(): Set<String> =
        if (enabled) preferences.getStringSet(BlockedPeersKey, emptySet()).orEmpty().toSet() else emptySet()

    companion object {
        const val PreferencesName = "offgrid_mesh_debug"
        const val BlockedPeersKey = "blocked_peer_ids"
    }
}
