/*
 * Keeps per-peer counters in concurrent maps of atomic longs: next starts a new generation, and
 * isCurrent lets a late callback see whether its generation was since replaced.
 */
package com.raldera.nearby.backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class DirectLinkEventFence {
    private val generations = ConcurrentHashMap<String, AtomicLong>()
    private val qualityEventSequences = ConcurrentHashMap<String, AtomicLong>()

    fun next(peerId: String): Long =
        generations.computeIfAbsent(peerId) { AtomicLong() }.incrementAndGet()

    fun current(peerId: String): Long = generations[peerId]?.get() ?: 0L

    /**
     * A peer never passed to next has no entry, so isCurrent is false for every generation, even
     * 0, while current returns 0.
     */
    fun isCurrent(peerId: String, generation: Long): Boolean =
        generations[peerId]?.get() == generation

    fun nextQualityEvent(peerId: String): Long =
        qualityEventSequences.computeIfAbsent(peerId) { AtomicLong() }.incrementAndGet()
}
