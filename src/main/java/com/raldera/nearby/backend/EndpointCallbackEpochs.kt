/*
 * Keeps, per endpoint id, a queue of epoch-tagged connection attempts so callbacks are matched to
 * attempts in order. initiated queues one awaiting its result; connectionResult takes the oldest
 * awaiting one, marking it connected or dropping it on failure; disconnected drops the oldest
 * connected one. Each returns the matched epoch or null.
 */
package com.raldera.nearby.backend

import kotlin.collections.ArrayDeque

internal class EndpointCallbackEpochs {
    private val lifecycles = mutableMapOf<String, ArrayDeque<CallbackLifecycle>>()

    @Synchronized
    fun initiated(
        endpointId: String,
        epoch: Long,
    ) {
        lifecycles.getOrPut(endpointId, ::ArrayDeque)
            .addLast(CallbackLifecycle(epoch = epoch))
    }

    @Synchronized
    fun connectionResult(
        endpointId: String,
        succeeded: Boolean,
    ): Long? {
        val endpointLifecycles = lifecycles[endpointId] ?: return null
        val lifecycle = endpointLifecycles.firstOrNull {
            it.phase == Phase.AwaitingResult
        } ?: return null
        if (succeeded) {
            lifecycle.phase = Phase.Connected
        } else {
            endpointLifecycles.remove(lifecycle)
            // Empty queues are removed, so the map holds only endpoints that still have attempts.
            if (endpointLifecycles.isEmpty()) lifecycles.remove(endpointId)
        }
        return lifecycle.epoch
    }

    @Synchronized
    fun connected(endpointId: String): Long? =
        lifecycles[endpointId]
            ?.firstOrNull { it.phase == Phase.Connected }
            ?.epoch

    @Synchronized
    fun disconnected(endpointId: String): Long? {
        val endpointLifecycles = lifecycles[endpointId] ?: return null
        val lifecycle = endpointLifecycles.firstOrNull {
            it.phase == Phase.Connected
        } ?: return null
        endpointLifecycles.remove(lifecycle)
        if (endpointLifecycles.isEmpty()) lifecycles.remove(endpointId)
        return lifecycle.epoch
    }

    private data class CallbackLifecycle(
        val epoch: Long,
        var phase: Phase = Phase.AwaitingResult,
    )

    private enum class Phase {
        AwaitingResult,
        Connected,
    }
}
