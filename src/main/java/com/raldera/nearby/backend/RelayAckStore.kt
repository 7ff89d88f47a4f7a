/*
 * Persists a bounded queue of pending acknowledgements, each identified by a peer and envelope id
 * pair, as one JSON array string in private shared preferences. Every public method is
 * synchronized, and queue and remove read the whole array, change it and write it back under this
 * instance's lock. Reading drops blank entries and entries older than thirty days, and any parse
 * failure yields an empty list. Expired entries are removed from storage only on the next write.
 */
package com.raldera.nearby.backend

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class RelayAckStore(
    context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    fun queue(peerId: String, acknowledgedEnvelopeId: String): Boolean {
        val entries = read().toMutableList()
        val alreadyQueued = entries.any {
            it.peerId == peerId && it.acknowledgedEnvelopeId == acknowledgedEnvelopeId
        }
        // A pair that is already queued counts as success, without touching storage or refreshing
        // its timestamp.
        if (alreadyQueued) return true
        // The 2,000 cap counts only live entries, because read has already pruned expired ones,
        // and a full queue reports false.
        if (entries.size >= MAX_PENDING_ACKS) return false

        entries += PendingRelayAck(
            peerId = peerId,
            acknowledgedEnvelopeId = acknowledgedEnvelopeId,
            queuedAt = clock(),
        )
        // Returns the result of commit, so false can also mean the write failed.
        return write(entries)
    }

    @Synchronized
    fun pending(): List<PendingRelayAck> = read()

    @Synchronized
    fun remove(peerId: String, acknowledgedEnvelopeId: String) {
        write(
            read().filterNot {
                it.peerId == peerId && it.acknowledgedEnvelopeId == acknowledgedEnvelopeId
            },
        )
    }

    private fun read(): List<PendingRelayAck> {
        // Entries queued before now minus 30 days are expired; at now = 2,592,000,001 ms, only
        // entries with queuedAt >= 1 survive.
        val minimumQueuedAt = clock() - MAX_ACK_AGE_MILLIS
        val raw = preferences.getString(KEY_ACKS, null) ?: return emptyList()
        val decoded = runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    val ack = PendingRelayAck(
                        peerId = value.getString(KEY_PEER_ID),
                        acknowledgedEnvelopeId = value.getString(KEY_ENVELOPE_ID),
                        queuedAt = value.getLong(KEY_QUEUED_AT),
                    )
                    // Blank and expired entries are dropped.
                    if (
                        ack.peerId.isNotBlank() &&
                        ack.acknowledgedEnvelopeId.isNotBlank() &&
                        ack.queuedAt >= minimumQueuedAt
                    ) add(ack)
                }
            }
        }
        // A malformed array or any single bad entry discards the whole list, not just that entry.
        return decoded.getOrDefault(emptyList())
    }

    private fun write(entries: List<PendingRelayAck>): Boolean {
        val array = JSONArray()
        entries.forEach { ack ->
            array.put(
                JSONObject()
                    .put(KEY_PEER_ID, ack.peerId)
                    .put(KEY_ENVELOPE_ID, ack.acknowledgedEnvelopeId)
                    .put(KEY_QUEUED_AT, ack.queuedAt),
            )
        }
        return preferences.edit().putString(KEY_ACKS, array.toString()).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "offgrid_relay_ack_queue"
        const val KEY_ACKS = "pending_acks_v1"
        const val KEY_PEER_ID = "peerId"
        const val KEY_ENVELOPE_ID = "envelopeId"
        const val KEY_QUEUED_AT = "queuedAt"
        const val MAX_PENDING_ACKS = 2_000
        const val MAX_ACK_AGE_MILLIS = 30L * 24L * 60L * 60L * 1_000L
    }
}
