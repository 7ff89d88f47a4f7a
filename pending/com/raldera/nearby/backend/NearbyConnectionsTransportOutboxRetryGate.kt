package com.raldera.nearby.backend

import android.os.SystemClock

/** Clock used by the outbox retry gate. */
private object NearbyConnectionsTransportOutboxRetryGate : () -> Long {
    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
