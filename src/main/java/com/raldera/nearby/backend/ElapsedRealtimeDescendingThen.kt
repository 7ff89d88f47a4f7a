/*
 * Orders events by the given comparator, breaking ties by elapsedRealtime with the larger value
 * first.
 */
package com.raldera.nearby.backend

class ElapsedRealtimeDescendingThen(
    private val first: Comparator<DiagnosticEvent>
) : Comparator<DiagnosticEvent> {
    override fun compare(a: DiagnosticEvent, b: DiagnosticEvent): Int {
        val primary = first.compare(a, b)
        if (primary != 0) return primary
        return compareValues(b.elapsedRealtime, a.elapsedRealtime)
    }
}
