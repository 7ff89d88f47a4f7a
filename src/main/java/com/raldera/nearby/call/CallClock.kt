/*
 * Supplies current wall-clock time in epoch milliseconds as a function value.
 */
package com.raldera.nearby.call

internal object CallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
