/*
 * Moves end-to-end encrypted envelopes between this device and an internet relay server. Outbox
 * items, queued acknowledgements and call signals go up, and mailbox entries come down to be
 * verified, stored and acknowledged for custody. start() launches three coroutines on one IO
 * scope: a kick observer, a periodic sync loop with backoff, and a long-poll mailbox reader.
 * syncNow() runs its steps in a fixed order under syncMutex, while downloadMailbox() runs under
 * mailboxMutex so the long poll and a sync never read the mailbox at the same time. Mailbox
 * progress lives in endpoint-scoped SharedPreferences: each entry is staged before it is
 * processed, and the cursor moves only when the entry completes or is quarantined, so a crash or
 * failure retries that same entry.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.raldera.nearby.call.CallRoute
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallSignal
import com.raldera.nearby.call.CallSignalCodec
import com.raldera.nearby.call.CallSignalPath
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the Internet route for call signals. generationIsCurrent lets the owner invalidate
 * this instance; every network step re-checks it together with the started flag through
 * ensureCurrentGeneration(), which aborts the step once either is false.
 */
internal class RelayTransport(
    context: Context,
    private val repository: OffgridRepository,
    private val identityManager: IdentityManager,
    private val protocolCodec: ProtocolCodec,
    private val relayCoordinator: RelayCoordinator,
    private val client: RelayClient,
    private val relayBlobCrypto: RelayBlobCrypto,
    private val photoProcessor: PhotoProcessor,
    notifier: NearbyNotifier,
    private val diagnostics: DiagnosticsManager,
    private val generationIsCurrent: () -> Boolean = { true }
) : CallSignalPath {
    override val route: CallRoute = CallRoute.Internet
    private val appContext = context.applicationContext
    // The !! makes construction fail at once if no ConnectivityManager is available, since
    // hasInternetNetwork() and the network callback rely on it.
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)!!
    // The scope is derived from the client's public base URL, and it keys the preferences file,
    // the push registry and the push operation store below.
    private val endpointScope = RelayEndpointPolicy.storageScope(client.publicBaseUrl)
    // The mailbox cursor, the staged pending entry, the outbox cursor and the quarantine history
    // are kept in a file named with endpointScope, so each scope has its own progress state.
    private val preferences = appContext.getSharedPreferences(
        "${PREFERENCES_NAME}:$endpointScope",
        Context.MODE_PRIVATE
    )
    private val notificationDispatcher = IncomingNotificationDispatcher(repository, notifier)
    private val ackStore = RelayAckStore(appContext)
    private val pushRegistry = PushTokenRegistry(appContext, diagnostics, uploadScope = endpointScope)
    private val pushEndpointOperations = PushEndpointOperationStore(appContext, endpointScope)
    // Resolved on first use, which can happen from start(), send() or a received call signal on
    // different IO threads; SYNCHRONIZED makes all of them see one instance.
    private val callRuntime by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CallRuntime.get(appContext)
    }
    // The SupervisorJob keeps a failure in one launched coroutine from cancelling its siblings;
    // stop() cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializes syncNow() between the periodic loop, the kick observer and any outside caller.
    private val syncMutex = Mutex()
    // Serializes downloadMailbox() so the long poll and the zero-wait read inside syncNow() never
    // stage or complete entries concurrently.
    private val mailboxMutex = Mutex()
    // Guards against double start and double stop through compareAndSet, and is half of the check
    // made by isCurrentGeneration().
    private val started = AtomicBoolean(false)
    // With no replay and one buffer slot, kicks coalesce: while the observer is busy in a sync,
    // one extra kick is held and any further ones are dropped by tryEmit.
    private val kicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var loopJob: Job? = null
    private var longPollJob: Job? = null
    private var observerJob: Job? = null
    // In-memory copy of the staged mailbox entry mirrored in preferences, so each attempt does not
    // have to re-read and re-decode it. It is marked volatile because it is read and written from
    // IO threads.
    @Volatile
    private var volatileMailboxRetry: PendingMailboxEntry? = null

    // Triggers a sync when a default network appears or gains the INTERNET capability, instead of
    // waiting for the next periodic tick.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { kicks.tryEmit(Unit) }
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                kicks.tryEmit(Unit)
            }
        }
    }

    // Wires the transport up once per instance. Nothing starts when the generation is stale or the
    // client is unconfigured; a second call while already started returns at the compareAndSet.
    fun start() {
        if (!generationIsCurrent()) return
        if (!client.isConfigured) {
            diagnostics.record(
                DiagnosticCategory.Relay,
                "relay_transport_disabled",
                "Internet relay is not configured for this build"
            )
            return
        }
        // Placed after the configuration check, so an unconfigured build records the diagnostic on
        // every call but never flips started to true.
        if (!started.compareAndSet(false, true)) return
        // A failure to register the callback is ignored; the periodic loop still syncs without
        // network events.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        pushRegistry.refreshCurrentToken()
        callRuntime.signalRouter.attach(this)
        // Each signal from the outbox, from permit updates or from kicks triggers one syncNow().
        // collect handles them one at a time, and syncMutex also serializes them against the loop.
        observerJob = scope.launch {
            merge(repository.outboxKicks, relayCoordinator.permitUpdates, kicks).collect {
                if (hasInternetNetwork()) syncNow()
            }
        }
        // Periodic sync. Example of the backoff: 30 s after a success; on consecutive failures 60
        // s, 120 s, 240 s, then capped at 300 s; the first success resets it to 30 s.
        loopJob = scope.launch {
            var delayMillis = NORMAL_SYNC_INTERVAL_MILLIS
            while (isActive) {
                val synced = syncNow()
                // Failed syncs back off exponentially up to the maximum interval.
                delayMillis = if (synced) {
                    NORMAL_SYNC_INTERVAL_MILLIS
                } else {
                    (delayMillis * 2).coerceAtMost(MAX_BACKOFF_MILLIS)
                }
                delay(delayMillis)
            }
        }
        // Long-poll reader. It checks started and the network every 5 s while either is missing,
        // then blocks on the server for up to LONG_POLL_SECONDS per request.
        longPollJob = scope.launch {
            while (isActive) {
                if (!started.get() || !hasInternetNetwork()) {
                    delay(NETWORK_RETRY_MILLIS)
                    continue
                }
                // runCatching swallows every failure here, including generation aborts; the 5 s
                // delay keeps a failing server from being hammered in a tight loop.
                runCatching { downloadMailbox(LONG_POLL_SECONDS) }
                    .onFailure { delay(NETWORK_RETRY_MILLIS) }
            }
        }
        // Triggers an immediate first sync through the observer rather than waiting for the loop's
        // first pass.
        kicks.tryEmit(Unit)
        diagnostics.record(
            DiagnosticCategory.Relay,
            "relay_transport_started",
            "Opportunistic internet relay started",
            details = mapOf("server" to client.publicBaseUrl)
        )
    }

    // Closes the client on every call. If the transport was never started, only the scope is
    // cancelled, because there is no callback, router attachment or job to undo.
    fun stop() {
        val wasStarted = started.compareAndSet(true, false)
        client.close()
        if (!wasStarted) {
            scope.cancel()
            return
        }
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        // Detaching before the jobs are cancelled stops the call router from handing new signals
        // to this path while it shuts down.
        callRuntime.signalRouter.detach(CallRoute.Internet, this)
        observerJob?.cancel()
        loopJob?.cancel()
        longPollJob?.cancel()
        scope.cancel()
        diagnostics.record(
            DiagnosticCategory.Relay,
            "relay_transport_stopped",
            "Internet relay stopped"
        )
    }

    // Ignored once stopped or when the generation is stale, so old instances do not trigger syncs.
    fun kick() {
        if (isCurrentGeneration()) kicks.tryEmit(Unit)
    }

    /**
     * Sends a call signal as an end-to-end encrypted envelope directly through the
     * internet relay, without going through the outbox.
     *
     * Returns false when the recipient cannot receive it or the upload fails.
     */
    override suspend fun send(signal: CallSignal): Boolean {
        // Call signals bypass the outbox and need a live connection; returning false lets the
        // caller try another CallSignalPath.
        if (!isCurrentGeneration() || !hasInternetNetwork()) return false
        // Only signals authored by this device may be sent under its identity key.
        if (signal.senderId != identityManager.profile.deviceId) return false
        // The recipient must be a known, friend-authorized peer that advertises call-v1. The first
        // matching peer in the snapshot is used.
        val peer = repository.snapshot.value.peers.firstOrNull {
            it.deviceId == signal.recipientId && repository.isFriendAuthorized(it.deviceId) &&
                "call-v1" in it.capabilities
        } ?: return false
        val encryptionKey = peer.encryptionPublicKey
        // Envelopes are always HPKE-encrypted to the peer, so a peer without a key or without the
        // e2ee-hpke-v1 capability cannot be reached this way.
        if (encryptionKey.isNullOrBlank() || "e2ee-hpke-v1" !in peer.capabilities) return false
        // runCatching turns any upload error, and a generation abort after upload, into false. The
        // return inside it leaves send() directly.
        return runCatching {
            val envelope = protocolCodec.create(
                type = PacketType.CallSignal,
                recipientId = signal.recipientId,
                body = CallSignalCodec.encode(signal),
                id = signal.signalId,
                createdAt = signal.issuedAt,
                recipientEncryptionPublicKey = encryptionKey
            )
            // No permit for this recipient means the relay would refuse the upload, so nothing is
            // sent.
            val permit = relayCoordinator.permitFor(signal.recipientId, envelope.envelope)
                ?: return false
            // The permit is stored on the server before the envelope so the server can authorize
            // the upload that follows.
            client.putPermit(permit)
            client.uploadEnvelope(
                signal.recipientId,
                envelope.envelope,
                envelope.bytes,
                identityManager.profile.publicKey,
                permit
            )
            ensureCurrentGeneration()
            diagnostics.record(
                category = DiagnosticCategory.Relay,
                code = "relay_call_signal_uploaded",
                message = "Sent encrypted call signal through internet relay",
                peerId = signal.recipientId,
                packetId = signal.signalId,
                details = mapOf("kind" to signal.kind.name)
            )
            true
        }.getOrDefault(false)
    }

    // Returns true when the work finished, or when it was skipped for lack of network or a stale
    // generation, so the periodic loop does not back off while offline. It returns false only when
    // a step threw.
    suspend fun syncNow(): Boolean = syncMutex.withLock {
        if (!isCurrentGeneration() || !hasInternetNetwork()) return@withLock true
        // Step order: permits and revocations first so later uploads are authorized, then push
        // endpoint, queued acks, outbox, and finally a non-blocking mailbox read. A generation
        // check sits between every step.
        try {
            ensureCurrentGeneration()
            syncAuthorizations()
            ensureCurrentGeneration()
            syncPushEndpoint()
            ensureCurrentGeneration()
            uploadPendingAcks()
            ensureCurrentGeneration()
            uploadOutbox()
            ensureCurrentGeneration()
            downloadMailbox(waitSeconds = 0)
            ensureCurrentGeneration()
            diagnostics.record(
                DiagnosticCategory.Relay,
                "relay_sync_complete",
                "Internet relay sync completed"
            )
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.record(
                DiagnosticCategory.Relay,
                "relay_sync_failed",
                "Internet relay sync will retry",
                DiagnosticSeverity.Warning,
                details = mapOf(
                    "error" to error.javaClass.simpleName,
                    "status" to ((error as? RelayHttpException)?.statusCode?.toString() ?: "n/a")
                )
            )
            false
        }
    }

    // Re-sends every received permit and every issued revocation on each sync, so the server state
    // converges even after earlier failures.
    private suspend fun syncAuthorizations() {
        relayCoordinator.allReceivedPermits().forEach {
            ensureCurrentGeneration()
            client.putPermit(it)
        }
        relayCoordinator.issuedRevocations().forEach {
            ensureCurrentGeneration()
            client.revokePermit(it)
        }
    }

    // Optional wake-up registration. Errors are logged here and not rethrown, so a push failure
    // never fails the sync; the token stays pending and is tried again next sync.
    private suspend fun syncPushEndpoint() {
        val endpointToken = pushRegistry.pendingToken() ?: return
        try {
            // The operation sequence for this token goes along with the upload so the server can
            // order endpoint operations.
            val operationSequence = pushEndpointOperations.registrationSequence(endpointToken)
            // A false reply means the server judged the operation stale. check turns that into an
            // exception, and the token is then not marked uploaded.
            check(client.putPushEndpoint(PushTokenRegistry.RegistrationKind, endpointToken, operationSequence)) {
                "Relay rejected a stale push endpoint operation"
            }
            ensureCurrentGeneration()
            // Marked uploaded only after the server accepted it and the generation is still
            // current.
            pushRegistry.markUploaded(endpointToken)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.record(
                category = DiagnosticCategory.Relay,
                code = "push_endpoint_upload_failed",
                message = "Optional Firebase wake-up registration will retry",
                severity = DiagnosticSeverity.Warning,
                details = mapOf(
                    "error" to error.javaClass.simpleName,
                    "status" to ((error as? RelayHttpException)?.statusCode?.toString() ?: "n/a")
                )
            )
        }
    }

    // Uploads at most 100 outbox items per sync, picked by the scheduler from the pending outbox
    // starting after the saved cursor.
    private suspend fun uploadOutbox() {
        val pending = RelayOutboxScheduler.nextBatch(
            items = repository.pendingOutbox(),
            after = relayOutboxCursor(),
            limit = MAX_UPLOADS_PER_SYNC
        )
        pending.forEach { item ->
            ensureCurrentGeneration()
            try {
                // Each item is isolated: one item's failure is logged and the loop goes on with
                // the next, while cancellation still aborts the batch.
                uploadOutboxItem(item)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failing item is logged and retried later without blocking the rest of the batch.
                diagnostics.record(
                    category = DiagnosticCategory.Relay,
                    code = "relay_envelope_upload_failed",
                    message = "One relay item will retry without blocking later messages",
                    severity = DiagnosticSeverity.Warning,
                    peerId = item.peerId,
                    packetId = item.id,
                    details = mapOf(
                        "type" to item.type.name,
                        "error" to error.javaClass.simpleName,
                        "status" to ((error as? RelayHttpException)?.statusCode
                            ?.toString() ?: "n/a")
                    )
                )
            }
        }
        // The cursor is saved only when the generation is still current, and only when the
        // scheduler derives one from this batch.
        ensureCurrentGeneration()
        RelayOutboxScheduler.cursorAfter(pending)?.let(::saveRelayOutboxCursor)
    }

    // Uploads one outbox packet as stored, after checking it still carries this device's valid
    // signature. A missing permit returns quietly without an upload or a diagnostic.
    private suspend fun uploadOutboxItem(item: OutboxItem) {
        val envelope = protocolCodec.decode(item.packet)
        require(protocolCodec.verify(envelope, identityManager.profile.publicKey)) {
            "Outbox signature is invalid"
        }
        val permit = relayCoordinator.permitFor(item.peerId, envelope) ?: return
        // A photo envelope is not uploaded unless its blob can follow, so the server never holds a
        // photo envelope whose blob cannot be sent.
        if (item.type == PacketType.Photo && !canUploadPhotoBlob(item.id)) return
        client.putPermit(permit)
        client.uploadEnvelope(item.peerId, envelope, item.packet, identityManager.profile.publicKey, permit)
        ensureCurrentGeneration()
        // The blob goes up after the envelope, using the same ids, so the server can link it to
        // the accepted envelope.
        if (item.type == PacketType.Photo) uploadPhotoBlob(item, envelope)
        diagnostics.record(
            DiagnosticCategory.Relay,
            "relay_envelope_uploaded",
            "Server accepted encrypted envelope custody",
            peerId = item.peerId,
            packetId = item.id,
            details = mapOf("type" to item.type.name)
        )
    }

    // Sends up to 100 queued recipient acks per sync. A failed ack is logged and stays in the
    // store for the next sync.
    private suspend fun uploadPendingAcks() {
        ackStore.pending().take(MAX_ACK_UPLOADS_PER_SYNC).forEach { pending ->
            ensureCurrentGeneration()
            try {
                uploadPendingAck(pending)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics.record(
                    DiagnosticCategory.Relay,
                    "relay_ack_upload_failed",
                    "Recipient acknowledgement will retry",
                    DiagnosticSeverity.Warning,
                    peerId = pending.peerId,
                    packetId = pending.acknowledgedEnvelopeId,
                    details = mapOf(
                        "error" to error.javaClass.simpleName,
                        "status" to ((error as? RelayHttpException)?.statusCode?.toString() ?: "n/a")
                    )
                )
            }
        }
    }

    // Skips the ack, leaving it queued, when the peer is unknown, blocked or cannot receive
    // HPKE-encrypted envelopes.
    private suspend fun uploadPendingAck(pending: PendingRelayAck) {
        val peer = repository.snapshot.value.peers.firstOrNull {
            it.deviceId == pending.peerId && !repository.isPeerBlocked(it.deviceId)
        } ?: return
        val encryptionKey = peer.encryptionPublicKey
        if (encryptionKey.isNullOrBlank() || "e2ee-hpke-v1" !in peer.capabilities) return
        // The ack body names only the acknowledged envelope id, and the whole ack is encrypted to
        // the peer.
        val body = JSONObject().put("envelopeId", pending.acknowledgedEnvelopeId)
        val envelope = protocolCodec.create(
            PacketType.Ack, pending.peerId, body, recipientEncryptionPublicKey = encryptionKey
        )
        val permit = relayCoordinator.permitFor(pending.peerId, envelope.envelope) ?: return
        client.putPermit(permit)
        client.uploadEnvelope(
            pending.peerId, envelope.envelope, envelope.bytes,
            identityManager.profile.publicKey, permit
        )
        ensureCurrentGeneration()
        // Removed only after the upload succeeded and the generation is still current, so a failed
        // or aborted upload leaves the ack queued.
        ackStore.remove(pending.peerId, pending.acknowledgedEnvelopeId)
    }

    // Encrypts the stored photo into a temporary file with the stored descriptor and uploads it
    // with its SHA-256. The local file must still exist with the recorded size, or require fails.
    private suspend fun uploadPhotoBlob(item: OutboxItem, envelope: WireEnvelope) {
        val attachment = requireNotNull(repository.photoAttachment(item.id))
        val source = File(attachment.localPath)
        require(source.isFile && source.length() == attachment.byteSize)
        val storedDescriptor = requireNotNull(relayBlobCrypto.stored(item.id))
        val encrypted = relayBlobCrypto.encrypt(
            source, item.id, envelope.senderId, item.peerId, storedDescriptor
        )
        // The temporary ciphertext is discarded whether the upload succeeds, fails or is aborted.
        try {
            client.uploadBlob(item.peerId, envelope.senderId, envelope.id, encrypted.file, encrypted.sha256)
            ensureCurrentGeneration()
        } finally {
            relayBlobCrypto.discardTemporary(encrypted.file)
        }
    }

    // Non-throwing precheck mirroring the requirements of uploadPhotoBlob(): an attachment record,
    // the file at its recorded size, and a stored encryption descriptor.
    private fun canUploadPhotoBlob(messageId: String): Boolean {
        val attachment = repository.photoAttachment(messageId) ?: return false
        val source = File(attachment.localPath)
        return source.isFile && source.length() == attachment.byteSize &&
            relayBlobCrypto.stored(messageId) != null
    }

    // Reads the relay mailbox in order. Each entry is staged, processed and completed one at a
    // time, so the cursor never passes an entry that was not handled.
    private suspend fun downloadMailbox(waitSeconds: Int) {
        mailboxMutex.withLock {
            ensureCurrentGeneration()
            // Starts from the persisted cursor; 0 means nothing received yet, and is sent as no
            // "after" value.
            var cursor = mailboxCursor()
            // A staged entry left by an earlier failure or crash is retried before any new page is
            // fetched. If it still fails, the read waits 2 s and stops, so later entries are not
            // processed past it.
            pendingMailboxEntry()?.let { pending ->
                if (!processMailboxEntry(pending)) {
                    delay(MAILBOX_ENTRY_RETRY_MILLIS)
                    return
                }
                // After the retried entry completes or is quarantined, the page request continues
                // from its sequence.
                cursor = pending.entry.serverSequence
            }
            // At most 5 pages per call. Only the first page may long-poll, so the call blocks at
            // most once for waitSeconds; further pages return immediately.
            repeat(MAX_MAILBOX_PAGES_PER_SYNC) { page ->
                val response = client.mailbox(
                    after = cursor.takeIf { it > 0L }?.toString(),
                    waitSeconds = if (page == 0) waitSeconds else 0
                )
                ensureCurrentGeneration()
                // An empty page means the mailbox is drained, which ends the call.
                if (response.envelopes.isEmpty()) return
                response.envelopes.forEach { entry ->
                    ensureCurrentGeneration()
                    // Sequences must rise strictly. Example: cursor 40 with entries 41 and 42
                    // pass, while a repeated 40 throws and aborts the read with the cursor
                    // unchanged.
                    require(entry.serverSequence > cursor) {
                        "Relay mailbox sequence did not advance"
                    }
                    // The entry is persisted before it is processed, so a crash during receipt
                    // resumes with this exact entry instead of losing it.
                    stageMailboxEntry(entry)
                    val pending = requireNotNull(pendingMailboxEntry())
                    // On a retryable failure the entry stays staged with its attempt count, and
                    // the remaining entries on this page are left for a later read.
                    if (!processMailboxEntry(pending)) {
                        delay(MAILBOX_ENTRY_RETRY_MILLIS)
                        return
                    }
                    cursor = entry.serverSequence
                }
            }
        }
    }

    // Returns true when the entry was received and the cursor advanced, or when it was quarantined
    // and the cursor moved past it. Returns false when the entry should be retried.
    private suspend fun processMailboxEntry(pending: PendingMailboxEntry): Boolean {
        try {
            ensureCurrentGeneration()
            // The stored blob hash from an earlier attempt lets a retry skip downloading the blob
            // again just to prove custody.
            receiveMailboxEntry(pending.entry, pending.blobSha256)
            ensureCurrentGeneration()
            completeMailboxEntry(pending.entry.serverSequence)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Classifies the error, counts the attempt, and then asks the policy whether the entry
            // has failed long or often enough to skip.
            val disposition = RelayMailboxFailurePolicy.classify(error)
            // The attempt count and first-failure time are persisted before the decision, so the
            // policy sees attempts carried across restarts.
            val failure = recordMailboxFailure(pending, error, disposition)
            // The diagnostic is wrapped so a logging failure cannot bypass the quarantine decision
            // below.
            runCatching {
                diagnostics.record(
                    category = DiagnosticCategory.Relay,
                    code = "relay_mailbox_entry_retry",
                    message = "Relay mailbox entry could not be processed and will be retried",
                    severity = DiagnosticSeverity.Warning,
                    details = mapOf(
                        "sequence" to failure.entry.serverSequence.toString(),
                        "attempts" to failure.attempts.toString(),
                        "disposition" to disposition.name,
                        "error" to error.javaClass.simpleName
                    )
                )
            }
            if (!RelayMailboxFailurePolicy.shouldQuarantine(
                    disposition = disposition,
                    attempts = failure.attempts,
                    firstFailureAt = failure.firstFailureAt,
                    now = System.currentTimeMillis()
                )
            ) return false
            // Release relay custody before the entry is skipped.
            val custodyReleased = releaseQuarantinedCustody(failure)
            // Skips the entry by moving the cursor past it, whether or not the server confirmed
            // the custody release.
            quarantineMailboxEntry(failure, disposition, error, custodyReleased)
            return true
        }
    }

    // Rejects anything that is not a v2+ end-to-end encrypted envelope addressed to this device,
    // signed by the key whose derived device id matches the sender, and of a type allowed through
    // the relay.
    private suspend fun receiveMailboxEntry(entry: RelayMailboxEnvelope, knownBlobSha256: String?): Boolean {
        ensureCurrentGeneration()
        // Waits for the local repository to finish initializing before any envelope is decoded or
        // stored.
        repository.awaitInitialized()
        ensureCurrentGeneration()
        val envelope = protocolCodec.decode(entry.wireEnvelope)
        require(envelope.version >= 2 && protocolCodec.isEndToEndEncrypted(envelope))
        require(envelope.recipientId == identityManager.profile.deviceId)
        require(IdentityManager.deriveDeviceId(entry.originPublicKey) == envelope.senderId)
        require(protocolCodec.verify(envelope, entry.originPublicKey))
        require(envelope.type !in SERVER_FORBIDDEN_TYPES)

        // The custody proof hashes the exact wire bytes the server delivered.
        val wireHash = sha256(entry.wireEnvelope)
        var blobHash: String? = null
        val outcome = when (envelope.type) {
            // Photos also need the blob hash for custody. It is saved to the staged entry right
            // away, so a retry after a later failure can reuse it without downloading again.
            PacketType.Photo -> {
                val photo = receivePhoto(envelope, knownBlobSha256)
                ensureCurrentGeneration()
                val photoBlobHash = requireNotNull(photo.second) { "Relayed photo custody hash is unavailable" }
                blobHash = photoBlobHash
                updatePendingMailboxBlobHash(entry.serverSequence, photoBlobHash)
                photo.first
            }
            PacketType.CallSignal -> {
                ensureCurrentGeneration()
                val signal = CallSignalCodec.decode(protocolCodec.body(envelope))
                // The decoded signal must agree with the signed envelope it arrived in, so one
                // peer's envelope cannot carry a signal claiming other identities.
                require(
                    CallSignalEnvelopeBinding.matches(
                        signal = signal,
                        envelope = envelope,
                        localDeviceId = identityManager.profile.deviceId
                    )
                ) { "Relay call signal identity does not match its signed envelope" }
                // Verified call signals go straight to the call runtime and are reported as
                // accepted, without storing or acknowledging them as messages.
                callRuntime.receiveVerifiedSignal(signal, CallRoute.Internet)
                ReceiveOutcome(true, peerId = envelope.senderId)
            }
            else -> repository.receive(envelope, viaRelay = true)
        }
        // Duplicates count as success, so a redelivered entry is still custody-acknowledged and
        // the cursor can pass it.
        require(outcome.accepted || outcome.duplicate) { "Relay envelope was rejected locally" }
        // Queues a recipient ack for the sender when the repository asks for one. A full queue is
        // thrown as a transient error, so the entry is retried rather than completed without its
        // ack.
        outcome.ackEnvelopeId?.let { newAckId ->
            check(ackStore.queue(envelope.senderId, newAckId)) {
                throw RelayMailboxTransientException("Relay acknowledgement queue is full")
            }
        }
        // One custody item names the sender, the envelope id, the wire hash, and for photos the
        // blob hash.
        val custody = listOf(
            RelayCustodyItem(envelope.senderId, envelope.id, wireHash, blobHash)
        )
        val acknowledged = client.acknowledgeCustody(custody)
        ensureCurrentGeneration()
        // Exactly one accepted item is required. Any other count throws a transient error and the
        // entry stays staged.
        check(acknowledged == 1) {
            throw RelayMailboxTransientException("Relay server did not accept envelope custody")
        }

        // Notifications fire only after custody was acknowledged, and the kick makes the next sync
        // upload the newly queued ack promptly.
        notificationDispatcher.dispatch(outcome)
        if (outcome.ackEnvelopeId != null) kicks.tryEmit(Unit)
        diagnostics.record(
            DiagnosticCategory.Relay,
            "relay_envelope_received",
            "Stored encrypted envelope from internet relay",
            peerId = envelope.senderId,
            packetId = envelope.id,
            details = mapOf("type" to envelope.type.name)
        )
        return true
    }

    // Returns the receive outcome paired with the blob hash the server reported. An already stored
    // and verified photo is treated as an accepted duplicate without decrypting again.
    private suspend fun receivePhoto(envelope: WireEnvelope, knownBlobSha256: String?): Pair<ReceiveOutcome, String?> {
        val spec = protocolCodec.photoSpec(envelope)
        if (repository.verifyStoredPhoto(spec, envelope.senderId)) {
            // A known hash from the staged entry avoids a download; otherwise the blob is
            // downloaded only to learn its hash.
            val blobHash = knownBlobSha256 ?: downloadBlobHash(envelope)
            return ReceiveOutcome(true, true, envelope.id, peerId = envelope.senderId) to blobHash
        }
        val photoBody = protocolCodec.body(envelope)
        // The photo body must carry the descriptor needed to decrypt the relayed blob; without it
        // the entry fails.
        val encryptedPhoto = relayBlobCrypto.descriptorFromPhotoBody(photoBody)
            ?: throw IllegalArgumentException("Relayed photo has no encrypted blob descriptor")
        // The ciphertext goes to a cache temp file and the plaintext to the photo processor's
        // incoming temp, so neither lands in final storage until validated.
        val encrypted = File.createTempFile("relay-download-", ".gcm", appContext.cacheDir)
        val decrypted = photoProcessor.createIncomingTemp(spec.messageId)
        var committed: File? = null
        try {
            // downloadBlob writes the ciphertext and returns its hash, which later serves as the
            // custody proof.
            val blobHash = client.downloadBlob(envelope.senderId, envelope.id, encrypted)
            ensureCurrentGeneration()
            relayBlobCrypto.decrypt(
                source = encrypted,
                destination = decrypted,
                wrapperEnvelopeId = envelope.id,
                senderDeviceId = envelope.senderId,
                recipientDeviceId = identityManager.profile.deviceId,
                descriptor = encryptedPhoto
            )
            // Decryption alone is not enough; the plaintext must also match the photo spec from
            // the signed envelope.
            require(photoProcessor.verifyIncoming(decrypted, spec)) {
                "Relayed photo failed validation"
            }
            // committed is recorded before the repository call so the catch below can discard it
            // if storing fails.
            committed = requireNotNull(photoProcessor.commitIncoming(decrypted, spec.messageId))
            val outcome = repository.receivePhoto(
                envelope, spec, committed, viaRelay = true
            )
            return outcome to blobHash
        } catch (error: Exception) {
            // On any failure both the committed file and the decrypted temp are discarded, so no
            // partial photo is left behind.
            committed?.let(photoProcessor::discard)
            photoProcessor.discard(decrypted)
            throw error
        } finally {
            // The ciphertext temp is deleted on every path.
            encrypted.delete()
        }
    }

    // Downloads the blob into a throwaway temp file only to get the hash the server returns for
    // it; the file is deleted afterwards.
    private suspend fun downloadBlobHash(envelope: WireEnvelope): String {
        val discard = File.createTempFile("relay-custody-", ".gcm", appContext.cacheDir)
        return try {
            client.downloadBlob(envelope.senderId, envelope.id, discard).also {
                ensureCurrentGeneration()
            }
        } finally {
            discard.delete()
        }
    }

    // Stored as a string. A missing or unparsable value reads as 0, and negative values are
    // clamped to 0.
    private fun mailboxCursor(): Long =
        preferences.getString(PREF_CURSOR, null)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L

    // Replaces any earlier staged entry, resets its attempt and failure state, and persists it
    // with a blocking commit before processing begins.
    private fun stageMailboxEntry(entry: RelayMailboxEnvelope) {
        // Staging at or below the completed cursor is refused, so an already handled sequence is
        // never processed again.
        require(entry.serverSequence > mailboxCursor()) { "Cannot stage an old mailbox sequence" }
        // The in-memory copy is set before the commit; if the commit fails, require throws and the
        // read aborts.
        volatileMailboxRetry = PendingMailboxEntry(entry, blobSha256 = null, attempts = 0, firstFailureAt = 0L)
        val committed = preferences.edit()
            .putLong(PREF_PENDING_SEQUENCE, entry.serverSequence)
            .putString(PREF_PENDING_WIRE, encodePendingWire(entry.wireEnvelope))
            .putString(PREF_PENDING_ORIGIN_KEY, entry.originPublicKey)
            .remove(PREF_PENDING_BLOB_SHA256)
            .remove(PREF_PENDING_ATTEMPTS)
            .remove(PREF_PENDING_FIRST_FAILURE_AT)
            .remove(PREF_PENDING_LAST_ERROR)
            .commit()
        require(committed) { "Mailbox retry entry could not be persisted" }
    }

    // Returns the in-memory copy when present. Otherwise it rebuilds the entry from preferences,
    // validating each field, and caches the result.
    private fun pendingMailboxEntry(): PendingMailboxEntry? {
        volatileMailboxRetry?.let { return it }
        // Presence of the sequence key marks a staged entry; all other pending fields are read
        // only when it exists.
        if (!preferences.contains(PREF_PENDING_SEQUENCE)) return null
        val sequence = preferences.getLong(PREF_PENDING_SEQUENCE, -1L)
        // A present but non-positive sequence or a missing packet or origin is treated as
        // corruption and throws instead of being ignored.
        require(sequence > 0L) { "Persisted mailbox retry sequence is invalid" }
        val encodedWire = requireNotNull(preferences.getString(PREF_PENDING_WIRE, null)) {
            "Persisted mailbox retry packet is missing"
        }
        val originPublicKey = requireNotNull(preferences.getString(PREF_PENDING_ORIGIN_KEY, null)) {
            "Persisted mailbox retry origin is missing"
        }
        // A stored blob hash must be 64 lowercase hex characters, as written by sha256().
        val blobHash = preferences.getString(PREF_PENDING_BLOB_SHA256, null)?.also(::validateSha256)
        return PendingMailboxEntry(
            entry = RelayMailboxEnvelope(sequence, decodePendingWire(encodedWire), originPublicKey),
            blobSha256 = blobHash,
            attempts = preferences.getInt(PREF_PENDING_ATTEMPTS, 0).coerceAtLeast(0),
            firstFailureAt = preferences.getLong(PREF_PENDING_FIRST_FAILURE_AT, 0L).coerceAtLeast(0L)
        ).also { volatileMailboxRetry = it }
    }

    // Counts one more failed attempt for the staged entry and persists the count, the
    // first-failure time and a 120-character error label.
    private fun recordMailboxFailure(
        entry: PendingMailboxEntry,
        error: Throwable,
        disposition: RelayMailboxFailureDisposition
    ): PendingMailboxEntry {
        val now = System.currentTimeMillis()
        // Prefers the in-memory copy when it has the same sequence, so a blob hash saved during
        // this attempt is kept.
        val current = volatileMailboxRetry
            ?.takeIf { it.entry.serverSequence == entry.entry.serverSequence }
            ?: entry
        // firstFailureAt is set on the first failure only. Example: failures at t=1000 and t=5000
        // give attempts 2 and firstFailureAt 1000.
        val updated = current.copy(
            attempts = current.attempts.plus(1).coerceAtMost(Int.MAX_VALUE),
            firstFailureAt = current.firstFailureAt.takeIf { it > 0L } ?: now
        )
        volatileMailboxRetry = updated
        val committed = preferences.edit()
            .putInt(PREF_PENDING_ATTEMPTS, updated.attempts)
            .putLong(PREF_PENDING_FIRST_FAILURE_AT, updated.firstFailureAt)
            .putString(PREF_PENDING_LAST_ERROR, "${disposition.name}:${error.javaClass.simpleName}".take(120))
            .commit()
        require(committed) { "Mailbox retry state could not be persisted" }
        return updated
    }

    // Best effort: re-verifies the stored envelope's recipient, origin and signature before
    // telling the server custody was taken. It returns false on any failure other than
    // cancellation.
    private suspend fun releaseQuarantinedCustody(entry: PendingMailboxEntry): Boolean = try {
        val envelope = protocolCodec.decode(entry.entry.wireEnvelope)
        require(envelope.recipientId == identityManager.profile.deviceId)
        require(IdentityManager.deriveDeviceId(entry.entry.originPublicKey) == envelope.senderId)
        require(protocolCodec.verify(envelope, entry.entry.originPublicKey))
        // Photos need a blob hash for custody; if none was saved, the blob is downloaded only to
        // learn it.
        val blobHash = when (envelope.type) {
            PacketType.Photo -> entry.blobSha256 ?: downloadBlobHash(envelope)
            else -> null
        }
        val acknowledged = client.acknowledgeCustody(
            listOf(
                RelayCustodyItem(
                    envelope.senderId,
                    envelope.id,
                    sha256(entry.entry.wireEnvelope),
                    blobHash
                )
            )
        )
        ensureCurrentGeneration()
        // True only when the server accepted exactly the one item.
        acknowledged == 1
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }

    // Moves the cursor to the failed entry's sequence and clears all pending keys in one commit,
    // so the entry is skipped for good. A bounded history of what was skipped is also kept.
    private fun quarantineMailboxEntry(
        entry: PendingMailboxEntry,
        disposition: RelayMailboxFailureDisposition,
        error: Throwable,
        custodyReleased: Boolean
    ) {
        // The record holds the wire hash, not the wire bytes, along with counts and labels.
        val quarantine = JSONObject()
            .put("sequence", entry.entry.serverSequence)
            .put("wireSha256", sha256(entry.entry.wireEnvelope))
            .put("attempts", entry.attempts)
            .put("disposition", disposition.name)
            .put("error", error.javaClass.simpleName.take(80))
            .put("custodyReleased", custodyReleased)
            .put("quarantinedAt", System.currentTimeMillis())
        // An unreadable history is replaced by a list holding only the new record instead of
        // blocking the quarantine.
        val history = runCatching {
            val stored = JSONArray(preferences.getString(PREF_QUARANTINE_HISTORY, "[]"))
            buildList {
                // Keeps the newest 31 stored records plus the new one. Example: 40 stored gives
                // first = 9, indices 9..39 are kept, and the new record makes 32.
                val first = (stored.length() - (MAX_QUARANTINE_RECORDS - 1)).coerceAtLeast(0)
                for (index in first until stored.length()) {
                    add(stored.getJSONObject(index))
                }
                add(quarantine)
            }
        }.getOrDefault(listOf(quarantine))
        val encodedHistory = JSONArray().also { array ->
            history.forEach(array::put)
        }.toString()
        // Cursor and history are written together with the removal of the pending keys, so they
        // change in the same commit.
        val committed = preferences.edit()
            .putString(PREF_CURSOR, entry.entry.serverSequence.toString())
            .putString(PREF_QUARANTINE_HISTORY, encodedHistory)
            .remove(PREF_PENDING_SEQUENCE)
            .remove(PREF_PENDING_WIRE)
            .remove(PREF_PENDING_ORIGIN_KEY)
            .remove(PREF_PENDING_BLOB_SHA256)
            .remove(PREF_PENDING_ATTEMPTS)
            .remove(PREF_PENDING_FIRST_FAILURE_AT)
            .remove(PREF_PENDING_LAST_ERROR)
            .commit()
        require(committed) { "Mailbox quarantine cursor could not be committed" }
        // The in-memory copy is cleared only after the commit succeeded.
        volatileMailboxRetry = null
        runCatching {
            diagnostics.record(
                category = DiagnosticCategory.Relay,
                code = "relay_mailbox_entry_quarantined",
                message = "Skipped a repeatedly failing relay mailbox entry",
                severity = if (disposition == RelayMailboxFailureDisposition.Permanent) {
                    DiagnosticSeverity.Error
                } else {
                    DiagnosticSeverity.Warning
                },
                details = mapOf(
                    "sequence" to entry.entry.serverSequence.toString(),
                    "wire_sha256" to sha256(entry.entry.wireEnvelope),
                    "attempts" to entry.attempts.toString(),
                    "disposition" to disposition.name,
                    "error" to error.javaClass.simpleName,
                    "custody_released" to custodyReleased.toString()
                )
            )
        }
    }

    // Saves the photo blob hash onto the staged entry both in memory and on disk, after checking
    // the staged sequence still matches.
    private fun updatePendingMailboxBlobHash(serverSequence: Long, blobSha256: String) {
        validateSha256(blobSha256)
        val pending = requireNotNull(pendingMailboxEntry()) { "Mailbox retry entry is missing" }
        require(pending.entry.serverSequence == serverSequence) { "Mailbox retry sequence changed" }
        volatileMailboxRetry = pending.copy(blobSha256 = blobSha256)
        val committed = preferences.edit()
            .putString(PREF_PENDING_BLOB_SHA256, blobSha256)
            .commit()
        require(committed) { "Mailbox retry blob hash could not be persisted" }
    }

    // Advances the cursor to the completed sequence and removes every pending key in one commit;
    // the in-memory copy is cleared only once that commit succeeds.
    private fun completeMailboxEntry(serverSequence: Long) {
        val pending = requireNotNull(pendingMailboxEntry()) { "Mailbox retry entry is missing" }
        require(pending.entry.serverSequence == serverSequence) { "Mailbox retry sequence changed" }
        // Writing the cursor and clearing the pending keys in one edit means the cursor advance
        // and the staged entry's removal are committed together.
        val committed = preferences.edit()
            .putString(PREF_CURSOR, serverSequence.toString())
            .remove(PREF_PENDING_SEQUENCE)
            .remove(PREF_PENDING_WIRE)
            .remove(PREF_PENDING_ORIGIN_KEY)
            .remove(PREF_PENDING_BLOB_SHA256)
            .remove(PREF_PENDING_ATTEMPTS)
            .remove(PREF_PENDING_FIRST_FAILURE_AT)
            .remove(PREF_PENDING_LAST_ERROR)
            .commit()
        require(committed) { "Mailbox cursor could not be committed" }
        volatileMailboxRetry = null
    }

    // Returns a cursor only when both a creation time and a non-blank envelope id are stored;
    // otherwise null is passed to the scheduler.
    private fun relayOutboxCursor(): RelayOutboxCursor? {
        if (!preferences.contains(PREF_OUTBOX_CURSOR_CREATED_AT)) return null
        val envelopeId = preferences.getString(PREF_OUTBOX_CURSOR_ID, null)?.takeIf(String::isNotBlank)
        return envelopeId?.let {
            RelayOutboxCursor(
                createdAt = preferences.getLong(PREF_OUTBOX_CURSOR_CREATED_AT, 0L),
                envelopeId = it
            )
        }
    }

    // Both cursor fields are written in one blocking commit, and a failed commit throws into
    // uploadOutbox() and thus syncNow().
    private fun saveRelayOutboxCursor(cursor: RelayOutboxCursor) {
        val committed = preferences.edit()
            .putLong(PREF_OUTBOX_CURSOR_CREATED_AT, cursor.createdAt)
            .putString(PREF_OUTBOX_CURSOR_ID, cursor.envelopeId)
            .commit()
        require(committed) { "Relay outbox cursor could not be persisted" }
    }

    // Unpadded URL-safe Base64 for storing the staged packet in preferences. Empty or oversized
    // packets are refused before staging.
    private fun encodePendingWire(bytes: ByteArray): String {
        require(bytes.isNotEmpty() && bytes.size <= MAX_PENDING_WIRE_BYTES)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private fun decodePendingWire(value: String): ByteArray {
        // The length is bounded before decoding. Example: MAX_PENDING_WIRE_BYTES 73728 gives
        // ((73728 + 2) / 3) * 4 = 98304 characters at most.
        require(value.isNotBlank() && value.length <= ((MAX_PENDING_WIRE_BYTES + 2) / 3) * 4) {
            "Persisted mailbox retry packet is too large"
        }
        val decoded = Base64.getUrlDecoder().decode(value)
        require(decoded.isNotEmpty() && decoded.size <= MAX_PENDING_WIRE_BYTES) {
            "Persisted mailbox retry packet is invalid"
        }
        // Re-encoding must reproduce the stored text exactly, so only the canonical unpadded
        // URL-safe form written by encodePendingWire() is accepted.
        require(encodePendingWire(decoded) == value) { "Persisted mailbox retry packet is invalid" }
        return decoded
    }

    // Accepts exactly 64 characters of lowercase hex; uppercase or any other character throws.
    private fun validateSha256(value: String) {
        require(value.length == 64 && value.none { it !in '0'..'9' && it !in 'a'..'f' }) {
            "Invalid relay blob hash"
        }
    }

    // Checks only that the active network reports the INTERNET capability.
    private fun hasInternetNetwork(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // True only while started and while the owner still reports this generation as current.
    private fun isCurrentGeneration(): Boolean = started.get() && generationIsCurrent()

    // Throws CancellationException so the catch blocks that rethrow cancellation abort the whole
    // operation instead of logging it as a retryable failure.
    private fun ensureCurrentGeneration() {
        if (!isCurrentGeneration()) throw CancellationException("Relay endpoint generation changed")
    }

    // Lowercase hex, two digits per byte, giving 64 characters, the form validateSha256() accepts.
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    // A staged mailbox entry with its saved blob hash, failure count, and first-failure time in
    // milliseconds, where 0 means no failure yet.
    private data class PendingMailboxEntry(
        val entry: RelayMailboxEnvelope,
        val blobSha256: String?,
        val attempts: Int,
        val firstFailureAt: Long,
    )

    private companion object {
        const val PREFERENCES_NAME = "offgrid_relay_transport"
        const val PREF_CURSOR = "mailbox_cursor_v1"
        const val PREF_OUTBOX_CURSOR_CREATED_AT = "outbox_cursor_created_at_v1"
        const val PREF_OUTBOX_CURSOR_ID = "outbox_cursor_id_v1"
        const val PREF_PENDING_SEQUENCE = "mailbox_pending_sequence_v1"
        const val PREF_PENDING_WIRE = "mailbox_pending_wire_v1"
        const val PREF_PENDING_ORIGIN_KEY = "mailbox_pending_origin_key_v1"
        const val PREF_PENDING_BLOB_SHA256 = "mailbox_pending_blob_sha256_v1"
        const val PREF_PENDING_ATTEMPTS = "mailbox_pending_attempts_v1"
        const val PREF_PENDING_FIRST_FAILURE_AT = "mailbox_pending_first_failure_at_v1"
        const val PREF_PENDING_LAST_ERROR = "mailbox_pending_last_error_v1"
        const val PREF_QUARANTINE_HISTORY = "mailbox_quarantine_history_v1"
        /**
         * The quarantine history keeps this many records, the newest last.
         */
        const val MAX_QUARANTINE_RECORDS = 32
        /**
         * Timing in milliseconds: normal sync period, wait while offline or after a failed long
         * poll, backoff ceiling, and pause after a failed mailbox entry.
         */
        const val NORMAL_SYNC_INTERVAL_MILLIS = 30_000L
        const val NETWORK_RETRY_MILLIS = 5_000L
        const val MAX_BACKOFF_MILLIS = 5 * 60_000L
        const val MAILBOX_ENTRY_RETRY_MILLIS = 2_000L
        /**
         * Per-sync limits on outbox uploads, ack uploads and mailbox pages.
         */
        const val MAX_UPLOADS_PER_SYNC = 100
        const val MAX_ACK_UPLOADS_PER_SYNC = 100
        const val MAX_MAILBOX_PAGES_PER_SYNC = 5
        /**
         * Server wait in seconds for the first page of a long-poll mailbox read.
         */
        const val LONG_POLL_SECONDS = 20
        /**
         * Bounds the wire size accepted for staging, and from it the stored text length checked in
         * decodePendingWire().
         */
        const val MAX_PENDING_WIRE_BYTES = 73_728
        /**
         * Packet types that receiveMailboxEntry() rejects when they arrive through the relay
         * mailbox; such entries fail their processing attempt.
         */
        val SERVER_FORBIDDEN_TYPES = setOf(
            PacketType.Hello,
            PacketType.Profile,
            PacketType.PhotoTransfer,
            PacketType.FindRequest,
            PacketType.FindResponse,
            PacketType.UwbOffer,
            PacketType.UwbAnswer,
            PacketType.FindStop,
            PacketType.MeshRelay,
            PacketType.MeshFileTransfer,
            PacketType.MeshHopAck,
            PacketType.DiagnosticPing,
            PacketType.DiagnosticPong,
            PacketType.RelayPermit,
            PacketType.RelayRevocation
        )
    }
}
