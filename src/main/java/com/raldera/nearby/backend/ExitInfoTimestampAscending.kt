/*
 * Orders application exit records oldest first by their timestamp.
 */
package com.raldera.nearby.backend

import android.app.ApplicationExitInfo

class ExitInfoTimestampAscending : Comparator<ApplicationExitInfo> {
    override fun compare(a: ApplicationExitInfo, b: ApplicationExitInfo): Int =
        compareValues(a.timestamp, b.timestamp)
}
