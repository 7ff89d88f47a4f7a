/*
 * Checks TelecomLifecyclePolicy.shouldRetryDisconnect at the edges of its cycle and attempt
 * budgets, first for an owned call and then for an abandoned placeholder.
 */
package com.raldera.nearby.call

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TelecomLifecyclePolicyTest {
    private val owned = TelecomLifecyclePolicy.ownedDisconnect
    private val abandoned = TelecomLifecyclePolicy.abandonedDisconnect

    @Test
    fun disconnectRetriesOnlyWhileOwnedAndWithinBothBudgets() {
        assertTrue(TelecomLifecyclePolicy.shouldRetryDisconnect(owned, cycles = 0, attempts = 0, stillOwned = true))
        // For an owned call, 23 cycles and 5 attempts still retry. The lines below show that 24
        // cycles or 6 attempts stop it, and so does losing ownership even at zero.
        assertTrue(TelecomLifecyclePolicy.shouldRetryDisconnect(owned, cycles = 23, attempts = 5, stillOwned = true))
        assertFalse(TelecomLifecyclePolicy.shouldRetryDisconnect(owned, cycles = 0, attempts = 0, stillOwned = false))
        assertFalse(TelecomLifecyclePolicy.shouldRetryDisconnect(owned, cycles = 24, attempts = 0, stillOwned = true))
        assertFalse(TelecomLifecyclePolicy.shouldRetryDisconnect(owned, cycles = 10, attempts = 6, stillOwned = true))
        // An abandoned placeholder gets the narrower budget.
        assertTrue(TelecomLifecyclePolicy.shouldRetryDisconnect(abandoned, cycles = 11, attempts = 2, stillOwned = true))
        // For an abandoned placeholder, 11 cycles and 2 attempts retry. 12 cycles or 3 attempts
        // stop it.
        assertFalse(TelecomLifecyclePolicy.shouldRetryDisconnect(abandoned, cycles = 12, attempts = 2, stillOwned = true))
        assertFalse(TelecomLifecyclePolicy.shouldRetryDisconnect(abandoned, cycles = 5, attempts = 3, stillOwned = true))
    }
}
