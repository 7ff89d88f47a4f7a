/*
 * Keeps the local record of peers, friendships, knocks, messages and photos in a persistent store
 * and publishes every committed change as an immutable BackendSnapshot. Each store call here runs
 * while holding mutationMutex. Fire-and-forget calls queue their work on ioScope, and suspending
 * calls switch to ioContext; both wait for the one-time initialization first. Outgoing packets are
 * built with the protocol codec inside that critical section and handed to the store with their
 * domain row; a signal on outboxKicks then tells senders to drain. Block and friend-removal
 * decisions live in in-memory intent sets before the database catches up, and per-device
 * generations from DirectLinkEventFence order connect, loss and quality events so stale ones are
 * dropped.
 */
package com.raldera.nearby.backend

import android.net.Uri
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * ioScope defaults to a SupervisorJob, so one failed launch does not cancel the others. clock is
 * injectable and supplies every timestamp taken here. relayBlobCrypto is optional; when it is
 * null, photos carry no relay descriptor and acknowledgements have no blob to remove.
 */
class OffgridRepository(
    private val store: OffgridStore,
    val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val photoProcessor: PhotoProcessor,
    private val diagnostics: DiagnosticsManager,
    private val relayBlobCrypto: RelayBlobCrypto? = null,
    private val ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Guards the store and the plain, non-concurrent maps and fields below (transportState,
    // transferProgress, directLinks and the direct-link bookkeeping maps); every access to them
    // shown here happens under this lock.
    private val mutationMutex = Mutex()
    // Lets only one photo be prepared at a time. It is separate from mutationMutex so slow image
    // work does not hold up other store mutations.
    private val photoPreparationMutex = Mutex()
    // The Job is removed so that withContext in onIo runs under the caller's Job, and cancellation
    // follows the caller, while still using ioScope's dispatcher.
    private val ioContext = ioScope.coroutineContext.minusKey(Job)
    // The deferred is a child of ioScope's Job, so cancelling the scope also cancels it and any
    // code awaiting initialization is released instead of hanging.
    private val initialization = CompletableDeferred<Unit>(ioScope.coroutineContext[Job])
    // Each setTransportState call takes the next number; only the coroutine holding the latest
    // number applies its state, so the last call wins even if the queued coroutines run out of
    // order.
    private val transportStateEventSequence = AtomicLong()
    // Serializes block/unblock intents with the check-and-run in
    // runIfPeerAuthorized, so a blocked peer's action cannot pass a stale check.
    private val peerAuthorizationLock = Any()
    // Supplies one global, increasing number to every block and unblock call.
    private val peerBlockEventSequence = AtomicLong()
    // Holds the latest block or unblock event for each peer. A queued persistence step compares
    // its own event with this one and skips if it has been superseded. For example, block gets
    // event 5 and unblock gets event 6 before the block's coroutine runs; the block step sees 6 ≠
    // 5 and returns, and only setBlocked(false) is written.
    private val currentPeerBlockEvents = ConcurrentHashMap<String, Long>()
    // Holds peers blocked locally whose block may not have been persisted yet. isPeerBlocked
    // checks this set before it checks the snapshot.
    private val blockedPeerIntents = ConcurrentHashMap.newKeySet<String>()
    // Holds peers whose friend removal is still being committed; isFriendAuthorized denies them
    // while they are in this set.
    private val pendingFriendRemovalIntents = ConcurrentHashMap.newKeySet<String>()
    // These two values are stored only in memory and are folded into each snapshot by
    // publishSnapshot.
    private var transportState: TransportState = TransportState.Stopped
    private var transportMessage: String? = null
    // Holds the upload percentage for each message id. It is never stored and is merged into
    // snapshots.
    private val transferProgress = mutableMapOf<String, Int>()
    // Holds the current direct-link state for each device. It is in memory only, and lostPeer and
    // blockPeer remove it.
    private val directLinks = mutableMapOf<String, DirectLinkState>()
    // Issues per-device generations. Each call to next makes every earlier generation for that
    // device stale.
    private val directLinkEventFence = DirectLinkEventFence()
    // Holds the generation whose connect was actually recorded. Queued quality updates apply only
    // when their generation matches this one.
    private val installedDirectLinkGenerations = mutableMapOf<String, Long>()
    // Holds the highest quality event sequence applied for each device, so a quality update that
    // arrives out of order is dropped.
    private val appliedDirectLinkQualityEvents = mutableMapOf<String, Long>()
    // Holds the newest quality reported for a device before its link was installed.
    // recordDirectLinkConnected drains this entry when the matching connect lands. It is a
    // concurrent map because updateDirectLinkQuality writes it outside the mutex.
    private val pendingDirectLinkQualities =
        ConcurrentHashMap<String, PendingDirectLinkQuality>()

    // Until initialization publishes store contents, the snapshot carries only the profile.
    private val mutableSnapshot = MutableStateFlow(BackendSnapshot(identityManager.profile))
    val snapshot: StateFlow<BackendSnapshot> = mutableSnapshot.asStateFlow()
    // Refers to the same flow as snapshot.
    val state: StateFlow<BackendSnapshot> = snapshot

    // Works as a conflated wake-up signal. With no replay, one buffer slot and DROP_OLDEST, emit
    // never suspends and bursts of kicks collapse into one. A collector that subscribes after an
    // emission does not see that emission.
    private val mutableOutboxKicks = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val outboxKicks: SharedFlow<Unit> = mutableOutboxKicks.asSharedFlow()

    // The 32-slot buffer absorbs slow subscribers. When it is full, tryEmit fails and
    // publishBlockedPeer falls back to a suspending emit on ioScope.
    private val mutableBlockedPeers = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val blockedPeers: SharedFlow<String> = mutableBlockedPeers.asSharedFlow()

    private val mutableAuthorizationRevocations = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val authorizationRevocations: SharedFlow<String> = mutableAuthorizationRevocations.asSharedFlow()

    // The profile is read live from identityManager, so it can be newer than
    // snapshot.value.profile until the next publish.
    val profile: LocalProfile
        get() = identityManager.profile

    // Performs one-time startup under the mutex: it clears transient presence, deletes photo files
    // the store no longer references, and publishes the first real snapshot. Until initialization
    // completes, every queued or onIo operation waits.
    init {
        ioScope.launch {
            try {
                mutationMutex.withLock {
                    store.resetTransientPresence()
                    photoProcessor.cleanupOrphans(store.storedPhotoPaths())
                    publishSnapshot()
                }
                initialization.complete(Unit)
            } catch (error: Throwable) {
                // On failure the deferred is completed with the error, so every later
                // launchAfterInitialization and onIo await rethrows it. The error is also rethrown
                // into the supervisor scope.
                initialization.completeExceptionally(error)
                throw error
            }
        }
    }

    // Schedules a reload and returns right away. refreshAndAwait suspends until the new snapshot
    // is published.
    fun refresh() {
        launchAfterInitialization {
            mutationMutex.withLock { publishSnapshot() }
        }
    }

    suspend fun refreshAndAwait() {
        onIo {
            mutationMutex.withLock { publishSnapshot() }
        }
    }

    // Rethrows the startup error if initialization failed.
    suspend fun awaitInitialized() {
        initialization.await()
    }

    fun discoverPeer(
        deviceId: String,
        displayName: String,
        publicKey: String? = null,
        encryptionPublicKey: String? = null,
        capabilities: Set<String>? = null,
        seenAt: Long = clock(),
    ) {
        // Blank ids and this device's own id are ignored.
        if (deviceId.isBlank() || deviceId == profile.deviceId) return
        // Kicks the outbox only when the store mutation reports a change; here the block always
        // returns true.
        mutate(kickOutbox = true) {
            store.discoverPeer(deviceId, displayName, publicKey, capabilities, seenAt, encryptionPublicKey)
            true
        }
    }

    // Forwards to the full overload; the peer's key and capability fields map positionally onto
    // its parameters.
    fun discoverPeer(peer: Peer, seenAt: Long = clock()) {
        discoverPeer(peer.deviceId, peer.displayName, peer.publicKey, peer.encryptionPublicKey, peer.capabilities, seenAt)
    }

// Alias that forwards every argument to discoverPeer.
fun onPeerDiscovered(
    deviceId: String,
    displayName: String,
    publicKey: String? = null,
    encryptionPublicKey: String? = null,
    capabilities: Set<String>? = null,
    seenAt: Long = clock(),
) = discoverPeer(
    deviceId,
    displayName,
    publicKey,
    encryptionPublicKey,
    capabilities,
    seenAt,
)

    /**
     * Authenticates and records a direct link inside one serialized
     * store mutation. Doing these steps together prevents a block or removal
     * mutation from observing a peer as discovered but not yet authenticated.
     */
    fun authenticatePeer(
        deviceId: String,
        displayName: String,
        publicKey: String? = null,
        encryptionPublicKey: String? = null,
        capabilities: Set<String>? = null,
        connectedAt: Long = clock(),
        quality: NearbyLinkQuality = NearbyLinkQuality.Unknown,
    ): Long? {
        // Returns null without taking a generation for a blank id, this device's own id, or a peer
        // blocked by intent or snapshot.
        if (deviceId.isBlank() || deviceId == profile.deviceId) return null
        if (isPeerBlocked(deviceId)) return null
        // The generation is taken before the mutation is queued. Any later next() for this device,
        // from connect, loss or block, makes it stale, and the queued mutation then returns false
        // without touching the store.
        val authGeneration = directLinkEventFence.next(deviceId)
        mutate(kickOutbox = true) {
            // Both conditions are checked again when the mutation runs, because a block or newer
            // link event may have arrived while this mutation waited for initialization or the
            // mutex.
            if (!directLinkEventFence.isCurrent(deviceId, authGeneration) || isPeerBlocked(deviceId)) {
                false
            } else {
                store.discoverPeer(
                    deviceId,
                    displayName,
                    publicKey,
                    capabilities,
                    connectedAt,
                    encryptionPublicKey,
                )
                // setPeerConnected runs after discoverPeer inside the same locked mutation, so the
                // snapshot never shows the link without the peer record.
                store.setPeerConnected(deviceId, true, connectedAt)
                recordDirectLinkConnected(deviceId, connectedAt, quality, authGeneration)
                true
            }
        }
        // The generation is returned even if the queued mutation later declines. Callers pass it
        // to updateDirectLinkQuality, which ignores it once it is no longer current.
        return authGeneration
    }

    fun connectPeer(
        deviceId: String,
        connectedAt: Long = clock(),
        quality: NearbyLinkQuality = NearbyLinkQuality.Unknown,
    ) {
        // Works like authenticatePeer without discovery. Blocked peers are rejected only inside
        // the mutation, but the generation is still advanced.
        if (deviceId.isBlank() || deviceId == profile.deviceId) return
        val connectGeneration = directLinkEventFence.next(deviceId)
        mutate(kickOutbox = true) {
            if (!directLinkEventFence.isCurrent(deviceId, connectGeneration) || isPeerBlocked(deviceId)) {
                false
            } else {
                store.setPeerConnected(deviceId, true, connectedAt)
                recordDirectLinkConnected(deviceId, connectedAt, quality, connectGeneration)
                true
            }
        }
    }

// Alias that forwards to connectPeer and always uses Unknown quality.
fun onPeerConnected(deviceId: String, connectedAt: Long = clock()) =
    connectPeer(deviceId, connectedAt)

    // The default linkGeneration is the device's current generation, read at call time.
    fun updateDirectLinkQuality(
        deviceId: String,
        quality: NearbyLinkQuality,
        updatedAt: Long = clock(),
        linkGeneration: Long = directLinkEventFence.current(deviceId),
    ) {
        // Drops the update early when the link it belongs to has already been superseded.
        if (deviceId.isBlank() || !directLinkEventFence.isCurrent(deviceId, linkGeneration)) return
        // Quality events are numbered per device, so newer reports can be told apart from older
        // ones that arrive late.
        val eventSequence = directLinkEventFence.nextQualityEvent(deviceId)
        val pending = PendingDirectLinkQuality(quality, linkGeneration, eventSequence, updatedAt)
        // compute is atomic per key and keeps only the newest pending quality for each device. For
        // example, if events 7 and 8 race and 8 is stored first, event 7 finds current = 8 and
        // leaves 8 in place.
        pendingDirectLinkQualities.compute(deviceId) { _, current ->
            when {
                !directLinkEventFence.isCurrent(deviceId, linkGeneration) -> current
                current != null && pending.eventSequence <= current.eventSequence -> current
                else -> pending
            }
        }
        // A newer generation may have been issued during compute. Two-argument remove deletes the
        // entry only if it is still this update, so a newer entry is kept.
        if (!directLinkEventFence.isCurrent(deviceId, linkGeneration)) {
            pendingDirectLinkQualities.remove(deviceId, pending)
            return
        }
        // Applying the update is deferred to the mutex, where installed generations and
        // directLinks can be read consistently.
        launchAfterInitialization {
            mutationMutex.withLock {
                if (!directLinkEventFence.isCurrent(deviceId, linkGeneration)) {
                    pendingDirectLinkQualities.remove(deviceId, pending)
                    return@withLock
                }
                // If the connect for this generation has not been recorded yet, the pending entry
                // stays in place for recordDirectLinkConnected to drain.
                val installedGeneration = installedDirectLinkGenerations[deviceId]
                if (installedGeneration != linkGeneration) return@withLock
                val current = directLinks[deviceId] ?: return@withLock
                // Once the direct link is installed, the pending entry for this
                // generation is consumed here and applied directly.
                pendingDirectLinkQualities.remove(deviceId, pending)
                // Skips events no newer than the last applied one; with no applied entry, the
                // threshold is 0.
                if (eventSequence <= (appliedDirectLinkQualityEvents[deviceId] ?: 0L)) return@withLock
                appliedDirectLinkQualityEvents[deviceId] = eventSequence
                // The link's updatedAt never moves backwards, even if this report carries an older
                // timestamp.
                val timestamp = maxOf(current.updatedAt, updatedAt)
                // A snapshot is published only when the quality or timestamp actually changes.
                if (current.quality != quality || current.updatedAt != timestamp) {
                    directLinks[deviceId] = current.copy(quality = quality, updatedAt = timestamp)
                    publishSnapshot()
                }
            }
        }
    }

    // Only a blank id is rejected. The new generation makes any queued connect, authenticate or
    // quality update for this device stale.
    fun lostPeer(deviceId: String, lastSeenAt: Long = clock()) {
        if (deviceId.isBlank()) return
        val lostGeneration = directLinkEventFence.next(deviceId)
        // kickOutbox is false because losing a peer gives queued packets no new route.
        mutate(kickOutbox = false) {
            // If a connect was issued after this loss, the loss is skipped so it does not tear
            // down the newer link.
            if (!directLinkEventFence.isCurrent(deviceId, lostGeneration)) {
                false
            } else {
                // All in-memory link bookkeeping for the device is cleared before the store marks
                // the peer lost.
                pendingDirectLinkQualities.remove(deviceId)
                appliedDirectLinkQualityEvents.remove(deviceId)
                installedDirectLinkGenerations.remove(deviceId)
                directLinks.remove(deviceId)
                store.markPeerLost(deviceId, lastSeenAt)
                true
            }
        }
    }

// Alias that forwards to lostPeer.
fun onPeerLost(deviceId: String, lastSeenAt: Long = clock()) = lostPeer(deviceId, lastSeenAt)

    // The id and timestamp are fixed on the caller's thread, so the returned id matches the queued
    // row even though the store write happens later.
    fun sendFriendRequest(peerId: String, message: String = "I'd like to add you as a friend."): String {
        val requestId = UUID.randomUUID().toString()
        val createdAt = clock()
        val trimmed = message.trim()
        mutate(kickOutbox = true) {
            // The envelope is built inside the mutex, so recipientEncryptionKey reads the latest
            // published peer data.
            val body = JSONObject()
                .put(KEY_REQUEST_ID, requestId)
                .put(KEY_MESSAGE, trimmed)
                .putProfile(profile)
            val envelope = protocolCodec.create(
                PacketType.FriendRequest,
                peerId,
                body,
                requestId,
                createdAt,
                recipientEncryptionPublicKey = recipientEncryptionKey(peerId),
            )
            // The store's boolean result decides whether the outbox is kicked.
            store.createOutgoingFriendRequest(
                FriendRequest(requestId, peerId, Direction.Outgoing, RequestStatus.Pending, trimmed, createdAt),
                envelope,
            )
        }
        // This entry is logged as soon as the mutation is queued, before the store write
        // completes.
        diagnostics.record(DiagnosticCategory.Connection, "friend_request_queued", "Friend request queued", peerId = peerId, packetId = requestId)
        return requestId
    }

    fun acceptFriendRequest(requestId: String) = resolveFriendRequest(requestId, accepted = true)

    fun rejectFriendRequest(requestId: String) = resolveFriendRequest(requestId, accepted = false)

    // For an unknown request id the mutation returns false, so a snapshot is still published but
    // no kick is sent. The envelope uses the codec's default id and creation time.
    private fun resolveFriendRequest(requestId: String, accepted: Boolean) {
        mutate(kickOutbox = true) {
            val request = store.friendRequest(requestId) ?: return@mutate false
            val body = JSONObject()
                .put(KEY_REQUEST_ID, request.id)
                .put(KEY_ACCEPTED, accepted)
                .putProfile(profile)
            val envelope = protocolCodec.create(
                PacketType.FriendResponse,
                request.peerId,
                body,
                recipientEncryptionPublicKey = recipientEncryptionKey(request.peerId),
            )
            // The request and its response envelope are passed to the store in a single call.
            store.resolveIncomingFriendRequest(request.id, if (accepted) RequestStatus.Accepted else RequestStatus.Rejected, envelope)
        }
    }

    // Blank ids are ignored. The intent and the revocation take effect immediately, while the
    // store write and removal envelope are queued.
    fun removeFriend(peerId: String) {
        if (peerId.isBlank()) return
        // A removal mutation may first create an encrypted removal envelope that
        // depends on key material. Keep a volatile local intent so any packet
        // racing that setup is denied before the database transaction lands.
        pendingFriendRemovalIntents += peerId
        // Removing is a local authorization decision; notify listeners right away.
        publishAuthorizationRevocation(peerId)
        // Building the envelope and removing the friend happen in one locked step, so the removal
        // packet and the relationship change are committed together.
        launchAfterInitialization {
            try {
                val removed = mutationMutex.withLock {
                    val envelope = protocolCodec.create(
                        PacketType.FriendRemove,
                        peerId,
                        JSONObject(),
                        recipientEncryptionPublicKey = recipientEncryptionKey(peerId),
                    )
                    val removed = store.removeFriend(peerId, envelope)
                    publishSnapshot()
                    removed
                }
                // The intent is cleared only after the store call returns. If it throws, the
                // intent stays set and isFriendAuthorized keeps denying the peer.
                pendingFriendRemovalIntents -= peerId
                // The outbox is kicked only when the store reports that a friend was actually
                // removed.
                if (removed) mutableOutboxKicks.emit(Unit)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                diagnostics.record(
                    DiagnosticCategory.App,
                    "friend_remove_failed",
                    "Friend removal could not be persisted",
                    DiagnosticSeverity.Error,
                    peerId,
                )
            }
        }
        // This entry is logged right away, whatever the outcome of the queued persistence.
        diagnostics.record(DiagnosticCategory.App, "friend_removed", "Friend removed and removal queued", peerId = peerId)
    }

    // Blank ids are ignored. Taking the event number, recording the intent and advancing the link
    // generation happen atomically with respect to runIfPeerAuthorized.
    fun blockPeer(peerId: String) {
        if (peerId.isBlank()) return
        val blockEvent = synchronized(peerAuthorizationLock) {
            val event = peerBlockEventSequence.incrementAndGet()
            currentPeerBlockEvents[peerId] = event
            // Record the block intent under the same monitor as
            // runIfPeerAuthorized; the durable database write follows
            // asynchronously.
            blockedPeerIntents += peerId
            // Advancing the generation makes any in-flight connect, authenticate or quality update
            // for this peer stale.
            directLinkEventFence.next(peerId)
            event
        }
        // Listeners hear about the block before it is persisted, since isPeerBlocked already
        // reports it through the intent set.
        publishBlockedPeer(peerId)
        publishAuthorizationRevocation(peerId)
        diagnostics.record(
            DiagnosticCategory.App,
            "peer_blocked",
            "Peer blocked",
            DiagnosticSeverity.Warning,
            peerId = peerId,
        )
        launchAfterInitialization {
            mutationMutex.withLock {
                // Skips persistence if a later block or unblock has replaced this event.
                if (currentPeerBlockEvents[peerId] != blockEvent) return@withLock
                // The link is torn down in memory and the peer is marked lost, as lostPeer would
                // do, but without advancing the fence a second time.
                pendingDirectLinkQualities.remove(peerId)
                appliedDirectLinkQualityEvents.remove(peerId)
                installedDirectLinkGenerations.remove(peerId)
                directLinks.remove(peerId)
                store.setBlocked(peerId, true)
                store.markPeerLost(peerId, clock())
                publishSnapshot()
            }
        }
    }

    // Unblocking removes the intent synchronously but emits no events and does not touch the link
    // fence. isPeerBlocked keeps returning true from the snapshot until the queued
    // setBlocked(false) is published.
    fun unblockPeer(peerId: String) {
        if (peerId.isBlank()) return
        val unblockEvent = synchronized(peerAuthorizationLock) {
            val event = peerBlockEventSequence.incrementAndGet()
            currentPeerBlockEvents[peerId] = event
            blockedPeerIntents -= peerId
            event
        }
        launchAfterInitialization {
            mutationMutex.withLock {
                // Skips the write if a newer block or unblock has superseded this event.
                if (currentPeerBlockEvents[peerId] != unblockEvent) return@withLock
                store.setBlocked(peerId, false)
                publishSnapshot()
            }
        }
    }

    // Returns null when the trimmed text is empty or the peer is blocked. Otherwise it returns the
    // knock id at once and queues the store write.
    fun sendKnock(peerId: String, message: String, urgent: Boolean = false): String? {
        val trimmed = message.trim()
        if (trimmed.isEmpty() || isBlocked(peerId)) return null
        val knockId = UUID.randomUUID().toString()
        val createdAt = clock()
        mutate(kickOutbox = true) {
            val body = JSONObject()
                .put(KEY_KNOCK_ID, knockId)
                .put(KEY_MESSAGE, trimmed)
                .put(KEY_URGENT, urgent)
                .putProfile(profile)
            // The envelope id and timestamp match the knock row, so the stored knock and its
            // packet share one id.
            val envelope = protocolCodec.create(PacketType.Knock, peerId, body, knockId, createdAt, recipientEncryptionKey(peerId))
            store.createOutgoingKnock(Knock(knockId, peerId, Direction.Outgoing, RequestStatus.Pending, trimmed, urgent, createdAt, DeliveryState.Queued), envelope)
        }
        // When urgent is set, the message gets a suffix.
        diagnostics.record(DiagnosticCategory.Connection, "knock_queued", "Knock queued${if (urgent) " with urgent alert" else ""}", peerId = peerId, packetId = knockId)
        return knockId
    }

    // Always reports a change, so every dismissal publishes a snapshot.
    fun dismissKnock(knockId: String) = mutate { store.dismissKnock(knockId); true }

    // Publishes either way, but the store's result is discarded because there is no outbox kick.
    fun acceptKnock(knockId: String) {
        mutate { store.acceptKnock(knockId) }
    }

    /**
     * Accept a received knock and wait until the decision and the refreshed
     * state have been committed.  The call suspends instead of performing disk
     * I/O on the caller, making it safe from the UI dispatcher.
     */
    suspend fun acceptKnockAndAwait(knockId: String): Boolean =
        onIo {
            // The snapshot is published whether or not the store accepted the knock, and the
            // store's result is returned.
            mutationMutex.withLock {
                val accepted = store.acceptKnock(knockId)
                publishSnapshot()
                accepted
            }
        }

    // Returns null when the trimmed text is empty or the peer is blocked. The id and timestamp are
    // fixed before queuing, so they match the stored message and its envelope.
    fun sendMessage(peerId: String, text: String): String? {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || isBlocked(peerId)) return null
        val messageId = UUID.randomUUID().toString()
        val createdAt = clock()
        mutate(kickOutbox = true) {
            val body = JSONObject().put(KEY_MESSAGE_ID, messageId).put(KEY_TEXT, trimmed).putProfile(profile)
            val envelope = protocolCodec.create(PacketType.Message, peerId, body, messageId, createdAt, recipientEncryptionKey(peerId))
            store.createOutgoingMessage(Message(messageId, peerId, profile.deviceId, trimmed, createdAt, Direction.Outgoing, DeliveryState.Queued, true), envelope)
        }
        diagnostics.record(DiagnosticCategory.Connection, "message_queued", "Message queued", peerId = peerId, packetId = messageId)
        return messageId
    }

    // Permission is checked once before the slow photo preparation and again under the mutex,
    // because friendship, knocks or blocks may change in between. The recipient key is read before
    // preparation and reused for the envelope.
    suspend fun sendPhoto(peerId: String, uri: Uri): String? = onIo {
        if (!canSendPhoto(peerId)) return@onIo null
        val messageId = UUID.randomUUID().toString()
        val createdAt = clock()
        val recipientKey = recipientEncryptionKey(peerId)
        // A preparation failure returns null before any store write, relay blob or outbox kick
        // happens.
        val attachment = try {
            photoPreparationMutex.withLock { photoProcessor.prepareOutgoing(uri, messageId) }
        } catch (_: Exception) {
            return@onIo null
        }
        // A relay descriptor is created only when the recipient has an end-to-end key. If creating
        // it fails, the photo is sent without one.
        val descriptor = if (recipientKey != null) {
            runCatching { relayBlobCrypto?.createAndStore(messageId) }.getOrNull()
        } else {
            null
        }
        val stored = mutationMutex.withLock {
            // Checks permission again now that the latest snapshot can be read under the mutex.
            val stored = if (canSendPhoto(peerId)) {
                val body = JSONObject()
                    .put(KEY_MESSAGE_ID, messageId)
                    .put(KEY_MIME_TYPE, attachment.mimeType)
                    .put(KEY_BYTE_SIZE, attachment.byteSize)
                    .put(KEY_SHA256, attachment.sha256)
                    .put(KEY_WIDTH, attachment.width)
                    .put(KEY_HEIGHT, attachment.height)
                    .putProfile(profile)
                // The descriptor is added only when one was created, so photos without one carry
                // the basic metadata alone.
                if (descriptor != null) relayBlobCrypto?.addDescriptor(body, descriptor)
                val envelope = protocolCodec.create(
                    PacketType.Photo,
                    peerId,
                    body,
                    id = messageId,
                    createdAt = createdAt,
                    recipientEncryptionPublicKey = recipientKey,
                )
                store.createOutgoingPhoto(
                    Message(
                        messageId,
                        peerId,
                        profile.deviceId,
                        PHOTO_PREVIEW,
                        createdAt,
                        Direction.Outgoing,
                        DeliveryState.Queued,
                        true,
                        attachment,
                    ),
                    attachment,
                    envelope,
                )
            } else {
                false
            }
            // Publishes even when nothing was stored, so the snapshot reflects the current store.
            publishSnapshot()
            stored
        }
        // If the photo was not stored, the prepared file and any relay blob for this message id
        // are deleted, so nothing is left behind.
        if (!stored) {
            photoProcessor.discard(File(attachment.localPath))
            relayBlobCrypto?.remove(messageId)
            return@onIo null
        }
        // The kick is sent outside the mutex, after the row is committed.
        mutableOutboxKicks.emit(Unit)
        diagnostics.record(DiagnosticCategory.Payload, "photo_queued", "Photo queued", peerId = peerId, packetId = messageId, details = mapOf("bytes" to attachment.byteSize.toString()))
        messageId
    }

    // Always reports a change, so a snapshot is always published.
    fun markRead(peerId: String) = mutate { store.markRead(peerId); true }

    // Alias that forwards to markRead.
    fun markConversationRead(peerId: String) = markRead(peerId)

    // Returns true if the peer has a local block intent or is marked blocked in the latest
    // snapshot. Neither check takes the mutex.
    fun isPeerBlocked(peerId: String): Boolean =
        peerId in blockedPeerIntents || snapshot.value.peers.any { it.deviceId == peerId && it.isBlocked }

    /**
     * Returns true only while the local Friend relationship remains active.
     * A pending removal intentionally denies new admissions before the encrypted
     * removal envelope, which needs key material, has been committed.
     */
    fun isFriendAuthorized(peerId: String): Boolean =
        peerId !in pendingFriendRemovalIntents &&
            !isPeerBlocked(peerId) &&
            snapshot.value.peers.any { it.deviceId == peerId && it.friendship == FriendshipState.Friend }

    /**
     * Runs an action for a peer only while no block intent is active. The
     * predicate and action are executed in one monitor, so a concurrent local
     * block cannot interleave.
     */
    internal fun <T> runIfPeerAuthorized(peerId: String, action: () -> T): T? =
        synchronized(peerAuthorizationLock) {
            // The action runs while holding the monitor, so it should stay short and must not call
            // blockPeer or unblockPeer on another thread and wait for them.
            if (isPeerBlocked(peerId)) null else action()
        }

    private fun isBlocked(peerId: String): Boolean = isPeerBlocked(peerId)

    // Returns the recipient's encryption key only when the peer is not blocked
    // and advertises the E2EE capability; otherwise no recipient key is used.
    private fun recipientEncryptionKey(peerId: String): String? {
        // Returns null for an unknown or blocked peer, a peer with no encryption key, or one whose
        // capabilities are null or lack the listed one.
        val recipient = snapshot.value.peers.firstOrNull { it.deviceId == peerId && !isPeerBlocked(peerId) }
        return if (recipient?.encryptionPublicKey != null &&
            recipient.capabilities.orEmpty().contains("e2ee-hpke-v1")
        ) recipient.encryptionPublicKey else null
    }

    // A photo is allowed only to a known, unblocked peer who is a Friend, or who shares any
    // outgoing knock or an accepted knock with this device, or who already has an outgoing message
    // here.
    fun canSendPhoto(peerId: String): Boolean {
        val current = snapshot.value
        val peer = current.peers.firstOrNull { it.deviceId == peerId } ?: return false
        return !isPeerBlocked(peerId) && (
            peer.friendship == FriendshipState.Friend ||
                current.knocks.any { it.peerId == peerId && (it.direction == Direction.Outgoing || it.status == RequestStatus.Accepted) } ||
                current.messages[peerId].orEmpty().any { it.direction == Direction.Outgoing }
            )
    }

    fun setFavorite(peerId: String, favorite: Boolean) = mutate { store.setFavorite(peerId, favorite); true }
    fun setProminentAlerts(peerId: String, enabled: Boolean) = mutate { store.setProminentAlerts(peerId, enabled); true }
    fun setPeerNearbyAlerts(peerId: String, enabled: Boolean) = mutate { store.setNearbyAlerts(peerId, enabled); true }
    // Unlike the setters above, this one passes through the store's result, so a false result
    // means no change.
    fun setAllowFinding(peerId: String, enabled: Boolean) = mutate { store.setAllowFinding(peerId, enabled) }

    // Publishes even when the store reports no update, then returns that result.
    suspend fun setAllowFindingAndAwait(peerId: String, enabled: Boolean): Boolean =
        onIo {
            mutationMutex.withLock {
                val updated = store.setAllowFinding(peerId, enabled)
                publishSnapshot()
                updated
            }
        }
    // Both alert flags are written in one locked mutation, so only one snapshot is published.
    fun setPeerAlerts(peerId: String, prominent: Boolean, nearby: Boolean) = mutate {
        store.setProminentAlerts(peerId, prominent)
        store.setNearbyAlerts(peerId, nearby)
        true
    }
    // These are global store settings, and each always reports a change.
    fun setAcceptingKnocks(enabled: Boolean) = mutate { store.acceptingKnocks = enabled; true }
    fun setFriendAlerts(enabled: Boolean) = mutate { store.friendAlerts = enabled; true }
    fun setNearbyAlerts(enabled: Boolean) = mutate { store.nearbyAlerts = enabled; true }
    fun updateDisplayName(displayName: String) {
        val trimmed = displayName.trim()
        // An empty trimmed name, or one equal to the current name, is ignored.
        if (trimmed.isEmpty() || trimmed == profile.displayName) return
        // Envelopes built after this change carry the new name through putProfile.
        mutate(kickOutbox = true) {
            identityManager.updateDisplayName(trimmed)
            true
        }
    }

    // Alias that forwards to updateDisplayName.
    fun updateProfile(displayName: String) = updateDisplayName(displayName)

    fun setTransportState(state: TransportState, message: String? = null) {
        val event = transportStateEventSequence.incrementAndGet()
        launchAfterInitialization {
            mutationMutex.withLock {
                // Skips the update if a newer setTransportState call has been issued since this
                // one.
                if (transportStateEventSequence.get() != event) return@withLock
                transportState = state
                transportMessage = message
                publishSnapshot()
            }
        }
    }

    suspend fun receive(
        envelope: WireEnvelope,
        viaMesh: Boolean = false,
        viaRelay: Boolean = false,
    ): ReceiveOutcome = onIo {
        val outcome = mutationMutex.withLock {
            // A body that cannot be decoded rejects the packet without touching the store or
            // publishing a snapshot.
            val body = try {
                protocolCodec.body(envelope)
            } catch (_: Exception) {
                return@withLock ReceiveOutcome(accepted = false)
            }
            // A block intent not yet in the store is persisted first, so store.receive already
            // treats the sender as blocked.
            if (isPeerBlocked(envelope.senderId)) store.setBlocked(envelope.senderId, true)
            val outcome = store.receive(
                envelope,
                body,
                profile.deviceId,
                clock(),
                directPeer = !viaMesh && !viaRelay,
            )
            // An acknowledgement finishes its outgoing transfer, so its progress entry and any
            // relay blob are removed.
            outcome.acknowledgedEnvelopeId?.let {
                transferProgress.remove(it)
                relayBlobCrypto?.remove(it)
            }
            publishSnapshot()
            if (outcome.accepted) {
                diagnostics.record(
                    if (viaRelay) DiagnosticCategory.Relay else if (viaMesh) DiagnosticCategory.Mesh else DiagnosticCategory.Connection,
                    "domain_packet_stored",
                    "Stored ${envelope.type.name}" + if (viaRelay) " via internet relay" else if (viaMesh) " via mesh" else "",
                    peerId = envelope.senderId,
                    packetId = envelope.id,
                )
            }
            outcome
        }
        // Publish a revocation when the policy says this packet ends the
        // sender's authorization.
        if (AuthorizationRevocationPolicy.shouldPublish(envelope.type, outcome)) {
            publishAuthorizationRevocation(envelope.senderId)
        }
        outcome
    }

    // Ownership of finalFile passes to this method: the file is discarded on a decode failure, and
    // when nothing was stored unless it was already stored.
    suspend fun receivePhoto(
        envelope: WireEnvelope,
        spec: PhotoSpec,
        finalFile: File,
        viaMesh: Boolean = false,
        viaRelay: Boolean = false,
    ): ReceiveOutcome = onIo {
        mutationMutex.withLock {
            // This is checked before receivePhoto. A duplicate delivery then reports storedPhoto =
            // false but wasAlreadyStored = true, so the file the existing record points to is
            // kept.
            val wasAlreadyStored = store.hasStoredPhoto(envelope.id, envelope.senderId)
            val body = try {
                protocolCodec.body(envelope)
            } catch (_: Exception) {
                photoProcessor.discard(finalFile)
                return@withLock ReceiveOutcome(accepted = false)
            }
            // As in receive, a block intent that has not reached the store yet is persisted first.
            if (isPeerBlocked(envelope.senderId)) store.setBlocked(envelope.senderId, true)
            val outcome = store.receivePhoto(
                envelope,
                body,
                PhotoAttachment(spec.messageId, finalFile.absolutePath, spec.mimeType, spec.byteSize, spec.sha256, spec.width, spec.height),
                profile.deviceId,
                clock(),
                directPeer = !viaMesh && !viaRelay,
            )
            if (!outcome.storedPhoto && !wasAlreadyStored) photoProcessor.discard(finalFile)
            publishSnapshot()
            if (outcome.accepted) {
                diagnostics.record(
                    if (viaRelay) DiagnosticCategory.Relay else if (viaMesh) DiagnosticCategory.Mesh else DiagnosticCategory.Payload,
                    "photo_stored",
                    "Stored verified photo" + if (viaRelay) " via internet relay" else if (viaMesh) " via mesh" else "",
                    peerId = envelope.senderId,
                    packetId = envelope.id,
                    details = mapOf("bytes" to spec.byteSize.toString()),
                )
            }
            outcome
        }
    }

    // Alias that forwards to receive as a direct packet.
    suspend fun receiveVerified(envelope: WireEnvelope): ReceiveOutcome = receive(envelope)

    // Reads under the mutex after initialization, so the result never reflects a half-finished
    // mutation.
    suspend fun pendingOutbox(peerId: String? = null): List<OutboxItem> = onIo {
        mutationMutex.withLock { store.pendingOutbox(peerId) }
    }

    // Progress and the relay blob are cleared only when the store confirms the acknowledgement.
    // The store's result decides whether a change is reported.
    fun markAck(envelopeId: String, peerId: String) = mutate {
        store.markAck(envelopeId, peerId).also { if (it) {
            transferProgress.remove(envelopeId)
            relayBlobCrypto?.remove(envelopeId)
        } }
    }

    fun markOutboxAttempt(envelopeId: String) = mutate { store.markOutboxAttempt(envelopeId); true }

    // Logs the error diagnostic first, then queues the store update.
    fun markOutboxFailed(envelopeId: String) {
        diagnostics.record(DiagnosticCategory.Payload, "outbox_failed", "Outbox item failed permanently", DiagnosticSeverity.Error, packetId = envelopeId)
        mutate { store.markOutboxFailed(envelopeId); transferProgress.remove(envelopeId); true }
    }

    // Searches every conversation in the current snapshot, both directions, and returns the first
    // message with this id.
    fun photoAttachment(messageId: String): PhotoAttachment? {
        return snapshot.value.messages.values
            .flatten()
            .firstOrNull { it.id == messageId }
            ?.photo
    }

    // Returns a photo only if it is an incoming message in this peer's conversation.
    fun receivedPhotoAttachment(messageId: String, peerId: String): PhotoAttachment? =
        snapshot.value.messages[peerId].orEmpty().firstOrNull {
            it.id == messageId && it.photo != null && it.direction == Direction.Incoming
        }?.photo

    // Every stored metadata field must equal the spec before the file itself is checked; any
    // mismatch returns false without reading the file.
    fun verifyStoredPhoto(spec: PhotoSpec, peerId: String): Boolean {
        val attachment = receivedPhotoAttachment(spec.messageId, peerId) ?: return false
        if (
            attachment.mimeType != spec.mimeType ||
            attachment.byteSize != spec.byteSize ||
            attachment.sha256 != spec.sha256 ||
            attachment.width != spec.width ||
            attachment.height != spec.height
        ) return false
        return photoProcessor.verifyIncoming(File(attachment.localPath), spec)
    }

    // Only messages still Queued in the snapshot accept progress. Values are clamped to 0..99 and
    // never decrease. For example, with 40 stored, a report of 30 keeps 40 and a report of 150
    // becomes 99. Only the transferProgress field of the snapshot is replaced; the store is not
    // reloaded.
    fun updateTransferProgress(messageId: String, percent: Int) {
        launchAfterInitialization {
            mutationMutex.withLock {
                val exists = mutableSnapshot.value.messages.values.flatten()
                    .firstOrNull { it.id == messageId }?.delivery == DeliveryState.Queued
                if (!exists) return@withLock
                val next = percent.coerceIn(0, 99)
                val monotonic = maxOf(transferProgress[messageId] ?: 0, next)
                if (transferProgress[messageId] != monotonic) {
                    transferProgress[messageId] = monotonic
                    mutableSnapshot.value = mutableSnapshot.value.copy(transferProgress = transferProgress.toMap())
                }
            }
        }
    }

    // Publishes only when there was an entry to remove.
    fun clearTransferProgress(messageId: String) {
        launchAfterInitialization {
            mutationMutex.withLock {
                if (transferProgress.remove(messageId) != null) {
                    mutableSnapshot.value = mutableSnapshot.value.copy(transferProgress = transferProgress.toMap())
                }
            }
        }
    }

    // Every fire-and-forget store change goes through here. The block runs under the mutex after
    // initialization, and its boolean result decides whether the outbox is kicked.
    private fun mutate(kickOutbox: Boolean = false, block: () -> Boolean) {
        launchAfterInitialization {
            val changed = mutationMutex.withLock {
                // A snapshot is published even when the block reports no change. If the block
                // throws, nothing is published and the coroutine fails inside the supervisor
                // scope.
                block().also { publishSnapshot() }
            }
            if (changed && kickOutbox) mutableOutboxKicks.emit(Unit)
        }
    }

    // Reloads everything from the store and merges in the in-memory progress and link maps. toMap
    // copies are used, so later changes to those maps do not alter the published snapshot.
    private fun publishSnapshot() {
        mutableSnapshot.value = store.loadSnapshot(profile, transportState, transportMessage)
            .copy(transferProgress = transferProgress.toMap(), directLinks = directLinks.toMap())
    }

    // Must run under the mutex. It installs this generation as the live link and resets the
    // applied-event mark, so quality events from an older link do not block new ones.
    private fun recordDirectLinkConnected(
        deviceId: String,
        connectedAt: Long,
        fallbackQuality: NearbyLinkQuality,
        linkGeneration: Long,
    ) {
        // The pending entry is removed whatever its generation; one from a different generation is
        // discarded rather than applied.
        val drainedQuality = pendingDirectLinkQualities.remove(deviceId)
            ?.takeIf { it.linkGeneration == linkGeneration }
        installedDirectLinkGenerations[deviceId] = linkGeneration
        appliedDirectLinkQualityEvents.remove(deviceId)
        // Marks the drained event as applied, so a queued update carrying the same sequence does
        // not apply it a second time.
        drainedQuality?.let { appliedDirectLinkQualityEvents[deviceId] = it.eventSequence }
        val quality = drainedQuality?.quality ?: fallbackQuality
        // If a drained quality report is newer than the connect, its timestamp becomes the link's
        // updatedAt.
        val updatedAt = maxOf(connectedAt, drainedQuality?.updatedAt ?: connectedAt)
        directLinks[deviceId] = DirectLinkState(
            quality = quality,
            connectedAt = connectedAt,
            updatedAt = updatedAt,
        )
    }

    // The call returns immediately. If initialization failed, await throws and the block never
    // runs.
    private fun launchAfterInitialization(block: suspend () -> Unit) {
        ioScope.launch {
            initialization.await()
            block()
        }
    }

    // tryEmit succeeds whenever the buffer has room, and also when there are no subscribers, in
    // which case the value is simply dropped. Only a full buffer falls back to a suspending emit
    // on ioScope.
    private fun publishAuthorizationRevocation(peerId: String) {
        if (peerId.isBlank()) return
        if (!mutableAuthorizationRevocations.tryEmit(peerId)) {
            ioScope.launch { mutableAuthorizationRevocations.emit(peerId) }
        }
    }

    private fun publishBlockedPeer(peerId: String) {
        if (peerId.isBlank()) return
        if (!mutableBlockedPeers.tryEmit(peerId)) {
            ioScope.launch { mutableBlockedPeers.emit(peerId) }
        }
    }

    // Runs on ioScope's dispatcher under the caller's Job, and waits for initialization before
    // running the block.
    private suspend fun <T> onIo(block: suspend () -> T): T =
        withContext(ioContext) {
            initialization.await()
            block()
        }

    // Adds the local display name and both public keys to every outgoing body built here.
    private fun JSONObject.putProfile(profile: LocalProfile): JSONObject = this
        .put(KEY_DISPLAY_NAME, profile.displayName)
        .put(KEY_PUBLIC_KEY, profile.publicKey)
        .put(KEY_ENCRYPTION_PUBLIC_KEY, profile.encryptionPublicKey)

    // Being a data class gives it value equality, which the two-argument ConcurrentHashMap.remove
    // relies on to delete only the exact pending entry.
    private data class PendingDirectLinkQuality(
        val quality: NearbyLinkQuality,
        val linkGeneration: Long,
        val eventSequence: Long,
        val updatedAt: Long,
    )

    // These are the JSON field names used in outgoing bodies, plus the placeholder text stored for
    // a photo message.
    private companion object {
        const val KEY_REQUEST_ID = "requestId"
        const val KEY_ACCEPTED = "accepted"
        const val KEY_KNOCK_ID = "knockId"
        const val KEY_MESSAGE = "message"
        const val KEY_URGENT = "urgent"
        const val KEY_MESSAGE_ID = "messageId"
        const val KEY_TEXT = "text"
        const val KEY_DISPLAY_NAME = "displayName"
        const val KEY_PUBLIC_KEY = "publicKey"
        const val KEY_ENCRYPTION_PUBLIC_KEY = "encryptionPublicKey"
        const val KEY_MIME_TYPE = "mimeType"
        const val KEY_BYTE_SIZE = "byteSize"
        const val KEY_SHA256 = "sha256"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
        const val PHOTO_PREVIEW = "Photo"
    }
}
