package com.raldera.nearby.backend

/**
 * Orders events newest first by wall-clock timestamp, because the arguments are swapped.
 */
class RecordEventTimestampDescending : Comparator<DiagnosticEvent> {
    override fun compare(a: DiagnosticEvent, b: DiagnosticEvent): Int {
        return compareValues(b.timestamp, a.timestamp)
    }
}
