/*
 * Stores missed-call events in private shared preferences as one JSON array string.
 * recordMissedCall reads the current list, skips a callId that is already stored, appends the new
 * event and writes back at most the newest 100. missedCalls parses that string and returns an
 * empty list if any entry fails to parse.
 */
package com.raldera.nearby.call

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Durable call history. Contains identifiers and timestamps, never call audio. */
class CallHistoryStore(context: Context) : CallMissedEventSink {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun recordMissedCall(peerId: String, callId: String, at: Long) {
        val current = missedCalls().toMutableList()
        // A duplicate callId is ignored, so repeated reports of the same missed call keep the
        // first timestamp.
        if (current.any { it.callId == callId }) return
        current += MissedCallEvent(peerId, callId, at)
        val array = JSONArray()
        // Only the last 100 entries are written: with 100 stored and one added, the oldest entry
        // is dropped.
        current.takeLast(MAX_EVENTS).forEach { event ->
            array.put(
                JSONObject()
                    .put("peerId", event.peerId)
                    .put("callId", event.callId)
                    .put("createdAt", event.createdAt)
            )
        }
        preferences.edit().putString(KEY_MISSED, array.toString()).apply()
    }

    fun missedCalls(): List<MissedCallEvent> = runCatching {
        val array = JSONArray(preferences.getString(KEY_MISSED, "[]"))
        buildList {
            for (index in 0 until array.length()) {
                val entry = array.getJSONObject(index)
                add(
                    MissedCallEvent(
                        peerId = entry.getString("peerId"),
                        callId = entry.getString("callId"),
                        createdAt = entry.getLong("createdAt"),
                    )
                )
            }
        }
    }.getOrDefault(emptyList())

    private companion object {
        const val PREFERENCES = "offgrid_call_history"
        const val KEY_MISSED = "missed_calls_v1"
        const val MAX_EVENTS = 100
    }
}
