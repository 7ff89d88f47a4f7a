package com.raldera.nearby.call

/**
 * Wall-clock milliseconds, so expiry deadlines shift if the device clock changes.
 */
private object CallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
