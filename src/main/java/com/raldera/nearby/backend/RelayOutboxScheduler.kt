/*
 * Picks a batch of outbox items in createdAt-then-id order, starting just after a cursor and
 * wrapping round to the oldest items. cursorAfter turns the batch's last item into the next
 * cursor.
 */
package com.raldera.nearby.backend

object RelayOutboxScheduler {
    private val ordering = compareBy<OutboxItem>({ it.createdAt }, { it.id })

    fun nextBatch(items: List<OutboxItem>, after: RelayOutboxCursor?, limit: Int): List<OutboxItem> {
        require(limit > 0)
        if (items.isEmpty()) return emptyList()

        val sorted = items.sortedWith(ordering)
        if (after == null) return sorted.take(limit)

        // Finds the first item strictly after the cursor. For example, cursor (5, "b") skips (5,
        // "a") and (5, "b") but starts at (5, "c").
        val afterIndex = sorted.indexOfFirst {
            it.createdAt > after.createdAt ||
                (it.createdAt == after.createdAt && it.id > after.envelopeId)
        }
        // When no item is later than the cursor, the whole batch comes from the wrap-around loop.
        val startIndex = if (afterIndex < 0) sorted.size else afterIndex

        return buildList(minOf(limit, sorted.size)) {
            for (index in startIndex until sorted.size) {
                if (size == limit) return@buildList
                add(sorted[index])
            }
            // Wraps to the oldest items, so each item appears at most once.
            for (index in 0 until startIndex) {
                if (size == limit) return@buildList
                add(sorted[index])
            }
        }
    }

    fun cursorAfter(batch: List<OutboxItem>): RelayOutboxCursor? {
        val last = batch.lastOrNull() ?: return null
        return RelayOutboxCursor(createdAt = last.createdAt, envelopeId = last.id)
    }
}
