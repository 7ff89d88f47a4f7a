package com.raldera.nearby.backend

import android.content.Context
import android.os.SystemClock
import com.raldera.nearby.call.CallSignalPath
import com.raldera.nearby.call.DirectCallStreamTransport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NearbyConnectionsTransport(
    context: Context,
    private val onFrame: suspend (WirePacket, Boolean) -> PacketDisposition,
    private val onPeerProfile: suspend (PeerProfile, String) -> Unit,
    private val observeCallSignal: suspend (SignedCallSignal, String) -> CallSignalDisposition,
    private val onSurfaceRefresh: suspend (String) -> Unit = { }
) : DiagnosticsTransportControl, DirectCallStreamTransport, CallSignalPath {
    @Volatile internal var started = false
    internal val repository = OffgridRepository.get(context)
    private val meshController: MeshController
    internal val endpointHints = ConcurrentHashMap<String, AdvertisedPeer>()
    internal val sessions = ConcurrentHashMap<String, AuthenticatedSession>()

    private val endpointHintSeenAt = ConcurrentHashMap<String, Long>()
    private val pendingPeerRecoveries = ConcurrentHashMap<String, PendingPeerRecovery>()
    private val pendingRecoveryMutex = Mutex()
    private val outboxRetryGate: OutboxRetryGate

    suspend fun recoverPendingOutbox() {
        // Holding the lock keeps two passes from both creating or advancing the same recovery
        // entry.
        pendingRecoveryMutex.withLock {
            if (!started) return@withLock
            // One monotonic timestamp for the whole pass, unaffected by wall-clock changes.
            val now = SystemClock.elapsedRealtime()
            val pending = repository.pendingOutbox().groupBy { it.peerId }
            // Keeps gate entries only for items still in the outbox.
            outboxRetryGate.retainPending(pending.values.flatten().mapTo(mutableSetOf()) { it.id })
            val activePeers = pending.keys
            val blockedPeers = activePeers.filterTo(mutableSetOf()) { repository.isPeerBlocked(it) }
            // Dropping state for peers with nothing queued or now blocked means a later queue
            // starts over at zero attempts.
            pendingPeerRecoveries.keys.removeAll { it !in activePeers || it in blockedPeers }

            for ((peerId, packets) in pending) {
                if (peerId in blockedPeers) continue
                val connectedAccount = sessions.values.firstOrNull { it.profile.deviceId == peerId }
                // With a live session, queued items go out directly and no recovery is tracked.
                if (connectedAccount != null) {
                    pendingPeerRecoveries.remove(peerId)
                    flushPeer(peerId)
                    continue
                }

                val recovery = pendingPeerRecoveries.computeIfAbsent(peerId) {
                    PendingPeerRecovery(firstMissingAt = now)
                }
                // Connect to the most recently seen endpoint of this peer whose hint is still fresh.
                endpointHints.entries
                    .filter { it.value.deviceId == peerId }
                    .filter {
                        // A hint with no recorded time is judged as if seen at time zero.
                        NearbyRecoveryPolicy.isHintFresh(
                            endpointHintSeenAt[it.key] ?: 0L,
                            now
                        )
                    }
                    .maxByOrNull { endpointHintSeenAt[it.key] ?: 0L }
                    ?.key
                    ?.let { requestConnection(it) }

                // Nothing left to recover once relays hold custody of every queued item.
                val hasRelayCustody = packets.all { packet -> meshController.hasRelayCustody(packet.id) }
                if (hasRelayCustody) {
                    pendingPeerRecoveries.remove(peerId)
                    continue
                }

                // A zero lastRefreshAt means no refresh has happened yet, so the first wait runs
                // from when the peer was first found missing and later waits run from the last
                // refresh, lengthening with attempts.
                val waitBase = recovery.lastRefreshAt.takeIf { it > 0L } ?: recovery.firstMissingAt
                val shouldRefresh =
                    now - waitBase >= pendingRecoveryDelay(recovery.attempts)
                if (shouldRefresh) {
                    scheduleSurfaceRefresh("queued messages are waiting for a peer", immediate = false)
                    recovery.lastRefreshAt = now
                    recovery.attempts = recovery.attempts + 1
                }
            }
        }
    }

}
