package com.raldera.nearby.backend

/**
 * Owner-scoped cleanup primitives.
 *
 * Cleanup is scoped to one exact owner instance: anything belonging to any
 * other owner is preserved.
 */
internal object ExactOwnerCleanupPolicy {
    /** Return every map key whose value is owned by the very instance [expectedOwner]. */
    fun <K, V, O : Any> keysOwnedBy(
        entries: Map<K, V>,
        expectedOwner: O,
        owner: (V) -> O,
    ): List<K> = entries
        .asSequence()
        .filter { owner(it.value) === expectedOwner }
        .map { it.key }
        .toList()
}
