/*
 * Walks an outbox list from a start index, skipping items the caller's predicate rejects.
 * nextEligibleIndex only finds the first sendable item. drain hands each sendable item to dispatch
 * until it returns Pause or the list ends.
 */
package com.raldera.nearby.backend

object OutboxSendSelectionPolicy {
    fun nextEligibleIndex(
        items: List<OutboxItem>,
        startIndex: Int,
        canSend: (OutboxItem) -> Boolean,
    ): Int? {
        // A negative start becomes 0, and a start past the end returns null at once.
        var index = startIndex.coerceAtLeast(0)
        while (index < items.size) {
            if (canSend(items[index])) return index
            index++
        }
        return null
    }

    enum class DispatchDecision { Continue, Pause }
    enum class DrainResult { Exhausted, Paused }

    fun drain(
        items: List<OutboxItem>,
        startIndex: Int,
        canSend: (OutboxItem) -> Boolean,
        dispatch: (Int, OutboxItem) -> DispatchDecision,
    ): DrainResult {
        var index = startIndex.coerceAtLeast(0)
        while (index < items.size) {
            val item = items[index]
            val eligible = canSend(item)
            // Ineligible items never reach dispatch and are passed over as if dispatch said
            // Continue.
            val decision = if (eligible) dispatch(index, item) else DispatchDecision.Continue
            when (decision) {
                DispatchDecision.Continue -> index++
                DispatchDecision.Pause -> return DrainResult.Paused
            }
        }
        // Also reached for an empty list or a start beyond its end.
        return DrainResult.Exhausted
    }
}
