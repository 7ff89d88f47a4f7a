/*
 * Collects runtime diagnostics for the nearby transport. Each reporting method folds a transport
 * callback into the shared radio StateFlow (per-peer runtime records, counters, live transfers)
 * and appends an event through record, which persists it with DiagnosticsStore on an IO coroutine
 * and keeps a newest-first, capped list in memory. Construction restores stored events, logs a
 * process start and, on API 30 and later, logs process exits Android reported since the last run.
 * attachSources must run before runIntegrityChecks, capture or exportRedacted, which combine
 * store, mesh, photo, UWB and system state into a rated snapshot and a hashed-identifier JSON
 * report.
 */
package com.raldera.nearby.backend

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.raldera.nearby.BuildConfig
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in MutableStateFlows changed through update, which retries its lambda under
 * contention, so callbacks from any thread can call these methods. Storage work runs on scope, so
 * callers never wait for the database.
 */
class DiagnosticsManager(context: Context) {
    /**
     * Holds the application context instead of the one passed in, so the manager does not keep a
     * shorter-lived context reachable for its whole lifetime.
     */
    private val appContext = context.applicationContext
    /**
     * Baseline for processUptimeMillis in systemSnapshot. elapsedRealtime is monotonic and counts
     * deep sleep, so wall-clock changes do not skew uptime.
     */
    private val processStartedAtElapsed = SystemClock.elapsedRealtime()
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later record and
     * clear calls still launch. Dispatchers.IO suits the store and preference access done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = DiagnosticsStore(appContext)
    /**
     * Newest first, ordered by timestamp and then elapsedRealtime, with unique ids and at most
     * MaxVisibleEvents entries; every writer re-applies these rules.
     */
    private val mutableEvents = MutableStateFlow<List<DiagnosticEvent>>(emptyList())
    val events = mutableEvents.asStateFlow()
    /**
     * Live transport picture: service and radio flags, counters, per-peer runtime keyed by peer
     * id, and transfers keyed by payload id.
     */
    private val mutableRadio = MutableStateFlow(DiagnosticRadioRuntime())
    val radio = mutableRadio.asStateFlow()
    /**
     * Stays null until runIntegrityChecks finishes once. capture passes its results to the
     * database snapshots and raises an error issue when it is unhealthy.
     */
    private val mutableIntegrity = MutableStateFlow<DiagnosticIntegritySnapshot?>(null)
    val lastIntegrity = mutableIntegrity.asStateFlow()

    /**
     * Volatile so a control set on one thread is visible to perform on another. Only the latest
     * registration is kept.
     */
    @Volatile private var transportControl: DiagnosticsTransportControl? = null
    /**
     * Null until attachSources runs. runIntegrityChecks and capture throw IllegalArgumentException
     * from requireNotNull while it is null.
     */
    @Volatile private var sources: Sources? = null

    init {
        // Loading runs asynchronously, so events recorded meanwhile, such as process_started
        // below, are merged with the restored ones instead of being overwritten. If load already
        // returns the process_started row inserted by record, distinctBy drops the duplicate.
        // Sorting and take then restore the order and cap, so 3 live events plus 1,000 restored
        // ones leave the 1,000 newest.
        scope.launch {
            val restored = store.load()
            mutableEvents.update { current ->
                (current + restored).distinctBy(DiagnosticEvent::id)
                    .sortedWith(
                        compareByDescending<DiagnosticEvent> { it.timestamp }
                            .thenByDescending { it.elapsedRealtime },
                    )
                    .take(MaxVisibleEvents)
            }
        }
        // Logged on every construction with the build's version name and build type in details, so
        // each process run starts with a marker in the event list.
        record(
            DiagnosticCategory.App,
            "process_started",
            "Offgrid process started",
            details = mapOf("version" to BuildConfig.VERSION_NAME, "build" to BuildConfig.BUILD_TYPE),
        )
        // The exit history is read on the IO scope rather than the constructing thread. Its own
        // record calls launch further coroutines.
        scope.launch { recordRecentProcessExits() }
    }

    /**
     * All six collaborators go into one Sources object written as a single volatile reference, so
     * a reader sees either none of them or the full set. Calling again replaces every one.
     */
    fun attachSources(
        repository: OffgridRepository,
        mainStore: OffgridStore,
        meshStore: MeshStore,
        photoProcessor: PhotoProcessor,
        meshFileStore: MeshFileStore,
        uwbCoordinator: UwbCoordinator,
    ) {
        sources = Sources(repository, mainStore, meshStore, photoProcessor, meshFileStore, uwbCoordinator)
    }

    /**
     * Each call resets serviceStartedAtElapsed. A second registration replaces the earlier control
     * without any unregister step for it.
     */
    fun registerTransport(control: DiagnosticsTransportControl) {
        transportControl = control
        mutableRadio.update {
            it.copy(serviceRunning = true, serviceStartedAtElapsed = SystemClock.elapsedRealtime())
        }
        record(DiagnosticCategory.Radio, "service_started", "Nearby foreground service started")
    }

    /**
     * The identity check means an older control that unregisters late does not clear a newer
     * registration, but the radio flags are still reset and the stop event is still logged.
     * Counters, totals, lastError and peer records survive. Only the live flags and the transfer
     * map are cleared.
     */
    fun unregisterTransport(control: DiagnosticsTransportControl) {
        if (transportControl === control) transportControl = null
        mutableRadio.update {
            it.copy(
                serviceRunning = false,
                advertisingActive = false,
                advertisingStarting = false,
                discoveryActive = false,
                discoveryStarting = false,
                transfers = emptyMap(),
            )
        }
        record(DiagnosticCategory.Radio, "service_stopped", "Nearby foreground service stopped")
    }

    /**
     * Builds one event and persists it asynchronously. The random UUID id means distinctBy never
     * merges two separate calls. Each call launches its own coroutine, so inserts may finish out
     * of call order, and the list is re-sorted on every update so display order follows
     * timestamps, not completion. The store insert runs before the list update, so if insert
     * throws, that event never reaches the flow.
     */
    fun record(
        category: DiagnosticCategory,
        code: String,
        message: String,
        severity: DiagnosticSeverity = DiagnosticSeverity.Info,
        peerId: String? = null,
        packetId: String? = null,
        details: Map<String, String> = emptyMap(),
    ) {
        val event = DiagnosticEvent(
            id = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            elapsedRealtime = SystemClock.elapsedRealtime(),
            category = category,
            severity = severity,
            code = code,
            message = message,
            peerId = peerId,
            packetId = packetId,
            details = details,
        )
        // The event's values are fixed before launching, so the timestamp reflects the call time
        // even when the coroutine starts later.
        scope.launch {
            store.insert(event)
            mutableEvents.update { current ->
                (listOf(event) + current).distinctBy(DiagnosticEvent::id)
                    .sortedWith(
                        compareByDescending<DiagnosticEvent> { it.timestamp }
                            .thenByDescending { it.elapsedRealtime },
                    )
                    .take(MaxVisibleEvents)
            }
        }
    }

    /**
     * Record process exits Android reported after the last recorded exit timestamp.
     */
    private fun recordRecentProcessExits() {
        // ApplicationExitInfo exists only from API 30 (R). Older devices return without any event,
        // and the API 30 calls stay in a separate method marked with RequiresApi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        recordRecentProcessExitsApi30()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun recordRecentProcessExitsApi30() {
        // When the service is missing, nothing is recorded and the stored timestamp is left alone,
        // so a later start can still report the same exits.
        val activityManager = appContext.getSystemService(ActivityManager::class.java) ?: return
        val preferences = appContext.getSharedPreferences(ExitPreferences, Context.MODE_PRIVATE)
        // The default of 0 makes every returned exit count as new on the first run, or after the
        // preferences are cleared.
        val previousReportedAt = preferences.getLong(LastExitTimestampKey, 0L)
        val exits = runCatching {
            // A pid of 0 asks for exit records of any process of this package, not of one specific
            // pid.
            activityManager.getHistoricalProcessExitReasons(
                appContext.packageName,
                0,
                // At most the 8 most recent exit records.
                8,
            )
        }.getOrElse { throwable ->
            record(
                DiagnosticCategory.System,
                "process_exit_history_failed",
                "Android process exit history could not be read",
                severity = DiagnosticSeverity.Warning,
                details = mapOf("error" to throwable.javaClass.simpleName),
            )
            // Returns from the whole method, since getOrElse is inline. The stored timestamp stays
            // unchanged, so the next process start tries the same range again.
            return
        }
        // Strictly greater, so an exit at exactly the stored timestamp counts as already reported.
        // Oldest first keeps the record calls chronological. Example: stored 1000 and exits at
        // 900, 1000, 1200 and 1100 record 1100, then 1200, and 1200 is saved. Exits older than the
        // eight fetched are never seen.
        val newExits = exits
            .filter { exit -> exit.timestamp > previousReportedAt }
            .sortedBy { exit -> exit.timestamp }

        // Each exit keeps both the raw reason code and its label, so codes missing from
        // exitReasonLabel can still be read. pss and rss are logged under Kb keys as
        // ApplicationExitInfo reports them.
        newExits.forEach { exit ->
            record(
                category = DiagnosticCategory.Recovery,
                code = "previous_process_exit",
                message = "Previous Offgrid process ended: ${exitReasonLabel(exit.reason)}",
                severity = exitSeverity(exit.reason),
                details = mapOf(
                    "reason" to exit.reason.toString(),
                    "reasonLabel" to exitReasonLabel(exit.reason),
                    "status" to exit.status.toString(),
                    "importance" to exit.importance.toString(),
                    "pssKb" to exit.pss.toString(),
                    "rssKb" to exit.rss.toString(),
                    "timestamp" to exit.timestamp.toString(),
                ),
            )
        }

        // Saved only when something new was recorded; maxOfOrNull is null for an empty list. apply
        // writes asynchronously, so a crash right after could report the same exits again on the
        // next start.
        newExits.maxOfOrNull { it.timestamp }?.let { latest ->
            preferences.edit().putLong(LastExitTimestampKey, latest).apply()
        }
    }

    /**
     * Maps ApplicationExitInfo reason codes to readable labels for the event message and details.
     * Codes not listed fall to the last branch, so 99 becomes "unknown reason 99".
     */
    private fun exitReasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "app not responding"
        ApplicationExitInfo.REASON_CRASH -> "Java crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency stopped"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource use"
        ApplicationExitInfo.REASON_EXIT_SELF -> "app requested exit"
        ExitReasonFreezer -> "app freezer kill"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "startup failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_OTHER -> "other system reason"
        ExitReasonPackageStateChange -> "package state changed"
        ExitReasonPackageUpdated -> "app updated"
        ExitReasonMemoryLimiter -> "system memory limit"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission changed"
        ApplicationExitInfo.REASON_SIGNALED -> "process signal"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user or system requested stop"
        ApplicationExitInfo.REASON_USER_STOPPED -> "Android user profile stopped"
        ApplicationExitInfo.REASON_UNKNOWN -> "unknown system reason"
        else -> "unknown reason $reason"
    }

    /**
     * Crashes, ANRs, startup failures and resource or memory-limit kills count as errors, low
     * memory, signals and dependency death as warnings, and all remaining reasons, including user
     * stops and app updates, as info.
     */
    private fun exitSeverity(reason: Int): DiagnosticSeverity = when (reason) {
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ExitReasonFreezer,
        ExitReasonMemoryLimiter,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        -> DiagnosticSeverity.Error
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_SIGNALED,
        ApplicationExitInfo.REASON_DEPENDENCY_DIED,
        -> DiagnosticSeverity.Warning
        else -> DiagnosticSeverity.Info
    }

    /**
     * becameActive is true only on a change from inactive to active, so repeated active callbacks
     * do not inflate advertisingStarts or move lastAdvertisingStartedAt. lastError is shared with
     * discovery, connection and authentication: a given error replaces it, an active report with
     * no error clears it, and an inactive one keeps it. Example: (false, false, "x") sets "x",
     * then (true, false, null) clears it and adds one start.
     */
    fun advertisingState(active: Boolean, starting: Boolean, error: String? = null) {
        val now = System.currentTimeMillis()
        mutableRadio.update {
            val becameActive = active && !it.advertisingActive
            it.copy(
                advertisingActive = active,
                advertisingStarting = starting,
                advertisingStarts = it.advertisingStarts + if (becameActive) 1 else 0,
                lastAdvertisingStartedAt = if (becameActive) now else it.lastAdvertisingStartedAt,
                lastError = error ?: if (active) null else it.lastError,
            )
        }
        // Only calls that carry an error create an event. Plain state changes update the flow
        // silently.
        if (error != null) {
            record(DiagnosticCategory.Radio, "advertising_error", error, DiagnosticSeverity.Error)
        }
    }

    /**
     * Same transition and lastError rules as advertisingState, but with the discovery fields, and
     * errors are logged under the Discovery category.
     */
    fun discoveryState(active: Boolean, starting: Boolean, error: String? = null) {
        val now = System.currentTimeMillis()
        mutableRadio.update {
            val becameActive = active && !it.discoveryActive
            it.copy(
                discoveryActive = active,
                discoveryStarting = starting,
                discoveryStarts = it.discoveryStarts + if (becameActive) 1 else 0,
                lastDiscoveryStartedAt = if (becameActive) now else it.lastDiscoveryStartedAt,
                lastError = error ?: if (active) null else it.lastError,
            )
        }
        if (error != null) {
            record(DiagnosticCategory.Discovery, "discovery_error", error, DiagnosticSeverity.Error)
        }
    }

    /**
     * endpointsFoundTotal rises on every call, including repeated reports of the same endpoint,
     * while endpointsVisible is taken as given by the caller.
     */
    fun endpointFound(peerId: String, displayName: String, endpointId: String, visibleCount: Int) {
        val elapsed = SystemClock.elapsedRealtime()
        updatePeer(peerId) { peer ->
            val shouldPreserveConnectedPhase = peer.isConnected
            // Zero means never discovered, so the first discovery time is kept across later finds
            // and only an unset value takes the current time.
            val discoveredAt = peer.discoveredAtElapsed.takeIf { it > 0L } ?: elapsed
            peer.copy(
                displayName = displayName,
                endpointId = endpointId,
                phase = if (shouldPreserveConnectedPhase) peer.phase else DiagnosticLinkPhase.Discovered,
                discoveredAtElapsed = discoveredAt,
                lastActivityElapsed = elapsed,
            )
        }
        mutableRadio.update {
            it.copy(
                endpointsVisible = visibleCount,
                endpointsFoundTotal = it.endpointsFoundTotal + 1,
                lastDiscoveryEventAt = System.currentTimeMillis(),
            )
        }
        record(
            DiagnosticCategory.Discovery,
            "endpoint_found",
            "Discovered ${displayName.ifBlank { "nearby peer" }}",
            peerId = peerId,
            details = mapOf("endpointId" to endpointId),
        )
    }

    /**
     * peerId is null when the endpoint is not tied to a known peer; then only the counters and the
     * event change. A connected peer is left unchanged, and only unconnected peers become
     * Disconnected.
     */
    fun endpointLost(peerId: String?, endpointId: String, visibleCount: Int) {
        peerId?.let { id ->
            updatePeer(id) { peer ->
                if (peer.isConnected) peer else peer.copy(
                    phase = DiagnosticLinkPhase.Disconnected,
                    lastActivityElapsed = SystemClock.elapsedRealtime(),
                    lastDisconnectReason = "Discovery endpoint lost",
                )
            }
        }
        mutableRadio.update {
            it.copy(
                endpointsVisible = visibleCount,
                endpointsLostTotal = it.endpointsLostTotal + 1,
                lastDiscoveryEventAt = System.currentTimeMillis(),
            )
        }
        record(
            DiagnosticCategory.Discovery,
            "endpoint_lost",
            "Nearby endpoint left discovery range",
            peerId = peerId,
            details = mapOf("endpointId" to endpointId),
        )
    }

    /**
     * Counts a new attempt unless the peer is already Connecting on the same endpoint. Example:
     * with 2 attempts while Connecting on "A", a further initiation on "A" keeps 2, and one on "B"
     * makes 3.
     */
    fun connectionInitiated(peerId: String, displayName: String, endpointId: String, incoming: Boolean) {
        val elapsed = SystemClock.elapsedRealtime()
        updatePeer(peerId) { peer ->
            val retry = peer.phase == DiagnosticLinkPhase.Connecting && peer.endpointId == endpointId
            peer.copy(
                displayName = displayName,
                endpointId = endpointId,
                phase = DiagnosticLinkPhase.Connecting,
                incomingConnection = incoming,
                connectionAttempts = peer.connectionAttempts + if (retry) 0 else 1,
                lastActivityElapsed = elapsed,
            )
        }
        record(
            DiagnosticCategory.Connection,
            "connection_initiated",
            "${if (incoming) "Incoming" else "Outgoing"} connection initiated",
            peerId = peerId,
            details = mapOf("endpointId" to endpointId),
        )
    }

    /**
     * Success moves the peer only to Authenticating; Connected is set only by authenticated.
     * reconnects reads the old successfulConnections, so the first success gives 1 success and 0
     * reconnects, and the second gives 2 and 1. A failure keeps connectedAtElapsed and stores the
     * reason.
     */
    fun connectionResult(peerId: String, success: Boolean, reason: String) {
        val elapsed = SystemClock.elapsedRealtime()
        updatePeer(peerId) { peer ->
            peer.copy(
                phase = if (success) DiagnosticLinkPhase.Authenticating else DiagnosticLinkPhase.Failed,
                connectedAtElapsed = if (success) elapsed else peer.connectedAtElapsed,
                successfulConnections = peer.successfulConnections + if (success) 1 else 0,
                failures = peer.failures + if (success) 0 else 1,
                reconnects = peer.reconnects + if (success && peer.successfulConnections > 0) 1 else 0,
                lastDisconnectReason = if (success) peer.lastDisconnectReason else reason,
                lastActivityElapsed = elapsed,
            )
        }
        // Only failures touch the radio-wide counter and the shared lastError; successes leave
        // lastError as it is.
        if (!success) {
            mutableRadio.update {
                it.copy(connectionFailures = it.connectionFailures + 1, lastError = reason)
            }
        }
        // The caller's reason text becomes the event message in both cases.
        record(
            DiagnosticCategory.Connection,
            if (success) "connection_accepted" else "connection_failed",
            reason,
            if (success) DiagnosticSeverity.Info else DiagnosticSeverity.Warning,
            peerId = peerId,
        )
    }

    /**
     * The only place that sets the Connected phase, and the only one that stamps
     * authenticatedAtElapsed.
     */
    fun authenticated(peerId: String, displayName: String, endpointId: String) {
        val elapsed = SystemClock.elapsedRealtime()
        updatePeer(peerId) { peer ->
            peer.copy(
                displayName = displayName,
                endpointId = endpointId,
                phase = DiagnosticLinkPhase.Connected,
                authenticatedAtElapsed = elapsed,
                lastActivityElapsed = elapsed,
            )
        }
        record(DiagnosticCategory.Authentication, "peer_authenticated", "Authenticated $displayName", peerId = peerId)
    }

    /**
     * A null peerId still counts toward authenticationFailures and sets lastError; only the
     * per-peer update is skipped.
     */
    fun authenticationFailed(peerId: String?, reason: String) {
        peerId?.let {
            updatePeer(it) { peer ->
                peer.copy(
                    phase = DiagnosticLinkPhase.Failed,
                    failures = peer.failures + 1,
                    lastDisconnectReason = reason,
                    lastActivityElapsed = SystemClock.elapsedRealtime(),
                )
            }
        }
        mutableRadio.update {
            it.copy(authenticationFailures = it.authenticationFailures + 1, lastError = reason)
        }
        record(DiagnosticCategory.Authentication, "authentication_failed", reason, DiagnosticSeverity.Error, peerId = peerId)
    }

    /**
     * Changes only the peer record and the event log. Radio counters and lastError stay untouched,
     * and a null peerId only logs.
     */
    fun disconnected(peerId: String?, reason: String) {
        peerId?.let {
            updatePeer(it) { peer ->
                peer.copy(
                    phase = DiagnosticLinkPhase.Disconnected,
                    lastDisconnectReason = reason,
                    lastActivityElapsed = SystemClock.elapsedRealtime(),
                )
            }
        }
        record(DiagnosticCategory.Connection, "peer_disconnected", reason, DiagnosticSeverity.Warning, peerId = peerId)
    }

    /**
     * The event message uses the enum name in lower case, so a value named High reads "Link
     * quality is high".
     */
    fun bandwidthChanged(peerId: String, bandwidth: DiagnosticBandwidth) {
        updatePeer(peerId) {
            it.copy(bandwidth = bandwidth, lastActivityElapsed = SystemClock.elapsedRealtime())
        }
        record(
            DiagnosticCategory.Connection,
            "bandwidth_changed",
            "Link quality is ${bandwidth.name.lowercase()}",
            peerId = peerId,
        )
    }

    /**
     * Negative byte counts are clamped to 0 in the totals, while the event details keep the raw
     * value; payloadsSent rises by one either way. Example: byteCount -1 adds 0 bytes and logs
     * "-1".
     */
    fun packetSent(peerId: String, type: PacketType, byteCount: Int, packetId: String? = null) {
        val elapsed = SystemClock.elapsedRealtime()
        val now = System.currentTimeMillis()
        updatePeer(peerId) {
            it.copy(
                bytesSent = it.bytesSent + byteCount.coerceAtLeast(0),
                payloadsSent = it.payloadsSent + 1,
                lastPacketSentAt = now,
                lastPacketType = type.name,
                lastActivityElapsed = elapsed,
            )
        }
        // The event category follows the packet type through categoryFor, so mesh and UWB traffic
        // are filed apart from plain connection traffic.
        record(
            categoryFor(type),
            "packet_sent",
            "Sent ${type.name}",
            peerId = peerId,
            packetId = packetId,
            details = mapOf("bytes" to byteCount.toString()),
        )
    }

    /**
     * Mirrors packetSent for received data, with the same clamping and category rules.
     */
    fun packetReceived(peerId: String, type: PacketType, byteCount: Int, packetId: String? = null) {
        val elapsed = SystemClock.elapsedRealtime()
        val now = System.currentTimeMillis()
        updatePeer(peerId) {
            it.copy(
                bytesReceived = it.bytesReceived + byteCount.coerceAtLeast(0),
                payloadsReceived = it.payloadsReceived + 1,
                lastPacketReceivedAt = now,
                lastPacketType = type.name,
                lastActivityElapsed = elapsed,
            )
        }
        record(
            categoryFor(type),
            "packet_received",
            "Received ${type.name}",
            peerId = peerId,
            packetId = packetId,
            details = mapOf("bytes" to byteCount.toString()),
        )
    }

    /**
     * Transfers are keyed by payloadId, so starting the same id again replaces the earlier entry.
     */
    fun transferStarted(transfer: DiagnosticTransfer) {
        mutableRadio.update { it.copy(transfers = it.transfers + (transfer.payloadId to transfer)) }
        record(
            DiagnosticCategory.Payload,
            "transfer_started",
            "${transfer.direction.name} ${transfer.kind} transfer started",
            peerId = transfer.peerId,
            packetId = transfer.packetId,
            details = mapOf("bytes" to transfer.totalBytes.toString()),
        )
    }

    /**
     * Unknown payload ids leave the state unchanged through return@update. A total of 0 or less
     * keeps the earlier totalBytes, so a progress report with total 0 leaves a known 5,000 in
     * place. Progress updates the flow only and creates no events.
     */
    fun transferProgress(payloadId: Long, transferred: Long, total: Long) {
        mutableRadio.update { current ->
            val transfer = current.transfers[payloadId] ?: return@update current
            current.copy(
                transfers = current.transfers + (
                    payloadId to transfer.copy(
                        transferredBytes = transferred.coerceAtLeast(0),
                        totalBytes = total.takeIf { it > 0L } ?: transfer.totalBytes,
                        lastActivityElapsed = SystemClock.elapsedRealtime(),
                    )
                ),
            )
        }
    }

    /**
     * The event is built from the last progress values before the entry is removed. An unknown
     * payloadId logs nothing, and the removal below then has no effect.
     */
    fun transferFinished(payloadId: Long, failure: String? = null) {
        val transfer = mutableRadio.value.transfers[payloadId]
        if (transfer != null) {
            record(
                category = DiagnosticCategory.Payload,
                code = if (failure == null) "transfer_completed" else "transfer_failed",
                message = failure ?: "${transfer.kind} transfer completed",
                severity = if (failure == null) DiagnosticSeverity.Info else DiagnosticSeverity.Error,
                peerId = transfer.peerId,
                packetId = transfer.packetId,
                details = mapOf(
                    "bytes" to transfer.transferredBytes.toString(),
                    "speedBytesPerSecond" to transfer.bytesPerSecond.toString(),
                ),
            )
        }
        mutableRadio.update { it.copy(transfers = it.transfers - payloadId) }
    }

    /**
     * Stores the latest round trip only, with no history, and logs it as an info event.
     */
    fun pingResult(peerId: String, latencyMillis: Long) {
        updatePeer(peerId) {
            it.copy(
                pingLatencyMillis = latencyMillis,
                lastPingAt = System.currentTimeMillis(),
                lastActivityElapsed = SystemClock.elapsedRealtime(),
            )
        }
        record(
            DiagnosticCategory.Connection,
            "ping_result",
            "Diagnostic round trip: $latencyMillis ms",
            peerId = peerId,
        )
    }

    /**
     * surfaceRefreshes counts only calls with surfaceRefresh true, while every call updates the
     * last recovery reason and time.
     */
    fun recovery(reason: String, surfaceRefresh: Boolean = false) {
        mutableRadio.update {
            it.copy(
                surfaceRefreshes = it.surfaceRefreshes + if (surfaceRefresh) 1 else 0,
                lastRecoveryReason = reason,
                lastRecoveryAt = System.currentTimeMillis(),
            )
        }
        record(DiagnosticCategory.Recovery, "recovery", reason, DiagnosticSeverity.Warning)
    }

    /**
     * Reads the volatile field once, so an unregister that happens meanwhile cannot null it
     * between the check and the call. The action runs on the caller's thread. With no transport,
     * nothing is logged and a refusal is returned.
     */
    fun perform(action: DiagnosticTransportAction, peerId: String? = null): DiagnosticActionResult {
        val control = transportControl
            ?: return DiagnosticActionResult(false, "Nearby service is not running")
        val result = control.performDiagnosticAction(action, peerId)
        record(
            DiagnosticCategory.App,
            "diagnostic_action",
            "${action.name}: ${result.message}",
            if (result.accepted) DiagnosticSeverity.Info else DiagnosticSeverity.Warning,
            peerId = peerId,
        )
        return result
    }

    /**
     * The in-memory list empties at once, and the stored rows are cleared later on the IO scope.
     */
    fun clearEvents() {
        mutableEvents.value = emptyList()
        scope.launch { store.clear() }
    }

    /**
     * Each database check runs under runCatching, so one failing check gives "error: ClassName"
     * for that database instead of stopping the others. The snapshot is published to lastIntegrity
     * before its event is logged, and its healthy flag decides the message and severity.
     */
    suspend fun runIntegrityChecks(): DiagnosticIntegritySnapshot = withContext(Dispatchers.IO) {
        val current = requireNotNull(sources) { "Diagnostics sources are not attached" }
        val snapshot = DiagnosticIntegritySnapshot(
            checkedAt = System.currentTimeMillis(),
            mainDatabase = runCatching { current.mainStore.integrityCheck() }
                .getOrElse { "error: ${it.javaClass.simpleName}" },
            meshDatabase = runCatching { current.meshStore.integrityCheck() }
                .getOrElse { "error: ${it.javaClass.simpleName}" },
            diagnosticsDatabase = runCatching { store.integrityCheck() }
                .getOrElse { "error: ${it.javaClass.simpleName}" },
        )
        mutableIntegrity.value = snapshot
        record(
            DiagnosticCategory.Storage,
            "integrity_check",
            if (snapshot.healthy) "All databases passed integrity checks" else "Database integrity check failed",
            if (snapshot.healthy) DiagnosticSeverity.Info else DiagnosticSeverity.Error,
        )
        snapshot
    }

    /**
     * Reads the repository snapshot and radio state once at the start, so all parts of the report
     * come from those two captures. Requires attachSources, as runIntegrityChecks does.
     */
    suspend fun capture(): TechnicalDiagnosticsSnapshot = withContext(Dispatchers.IO) {
        val current = requireNotNull(sources) { "Diagnostics sources are not attached" }
        val backend = current.repository.snapshot.value
        val runtime = mutableRadio.value
        val now = System.currentTimeMillis()
        val meshSnapshot = current.meshStore.diagnosticSnapshot(now)
        val outbox = current.repository.pendingOutbox()
        // relayCustody is true when the mesh store holds any forward for the key made from this
        // device's id and the envelope id.
        val outboxReports = outbox.map { item ->
            DiagnosticOutboxItem(
                envelopeId = item.id,
                peerId = item.peerId,
                type = item.type,
                attempts = item.attempts,
                relayCustody = current.meshStore.hasAnyForward(MeshPacketKey(backend.profile.deviceId, item.id)),
            )
        }
        // Starts from the peers the repository knows, keyed by deviceId, and adds radio-only peers
        // under a placeholder name. Example: runtime peer "abcdef1234" with no name becomes
        // "Nearby abcdef".
        val peers = backend.peers.associateBy { it.deviceId }.toMutableMap()
        runtime.peers.values.forEach { runtimePeer ->
            if (!peers.containsKey(runtimePeer.peerId)) {
                peers[runtimePeer.peerId] = Peer(
                    deviceId = runtimePeer.peerId,
                    displayName = runtimePeer.displayName ?: "Nearby ${runtimePeer.peerId.take(6)}",
                )
            }
        }
        // relays marks a peer that appears in any cached mesh packet as origin, recipient, sender
        // or forward target. queue counts its outbox items. The list is sorted connected first,
        // then nearby, then by name ignoring case.
        val peerReports = peers.values.map { peer ->
            val peerRuntime = runtime.peers[peer.deviceId]
            val relays = meshSnapshot.packets.any { packet ->
                packet.originId == peer.deviceId ||
                    packet.recipientId == peer.deviceId ||
                    packet.receivedFromPeerId == peer.deviceId ||
                    peer.deviceId in packet.forwardedToPeerIds
            }
            val queue = outboxReports.count { it.peerId == peer.deviceId }
            DiagnosticPeerSnapshot(peer, peerRuntime, relays, queue)
        }.sortedWith(
            compareByDescending<DiagnosticPeerSnapshot> { it.peer.isConnected }
                .thenByDescending { it.peer.isNearby }
                .thenBy { it.peer.displayName.lowercase() },
        )
        // May be null when no integrity check has run yet; the database snapshots then get null
        // integrity values.
        val integrity = mutableIntegrity.value
        val storage = listOf(
            current.mainStore.diagnosticSnapshot(integrity?.mainDatabase),
            current.meshStore.diagnosticDatabaseSnapshot(integrity?.meshDatabase),
            store.diagnosticSnapshot(integrity?.diagnosticsDatabase),
        )
        val conversationStorage = current.photoProcessor.diagnosticStorage()
        val relayStorage = current.meshFileStore.diagnosticStorage()
        // Combines conversation and temporary photo figures from photoProcessor with relay figures
        // from the mesh file store into one record.
        val photoStorage = conversationStorage.copy(
            relayFiles = relayStorage.relayFiles,
            relayBytes = relayStorage.relayBytes,
            relayLimitBytes = relayStorage.relayLimitBytes,
        )
        val system = systemSnapshot()
        // Issues marked "ERROR:" make health Broken, any other issue makes it Degraded, and an
        // empty list means Healthy. The marker is stripped before the issues are stored.
        val issues = healthIssues(backend, runtime, system, integrity)
        val health = when {
            issues.any { it.startsWith("ERROR:") } -> DiagnosticHealth.Broken
            issues.isNotEmpty() -> DiagnosticHealth.Degraded
            else -> DiagnosticHealth.Healthy
        }
        TechnicalDiagnosticsSnapshot(
            capturedAt = now,
            health = health,
            healthIssues = issues.map { it.removePrefix("ERROR:") },
            system = system,
            radio = runtime,
            peers = peerReports,
            mesh = meshSnapshot,
            outbox = outboxReports,
            databases = storage,
            photoStorage = photoStorage,
            uwb = current.uwbCoordinator.state.value,
            events = mutableEvents.value,
            lastIntegrity = integrity,
        )
    }

    /**
     * With no snapshot given, capture runs first. It needs attachSources and switches to IO
     * itself.
     */
    suspend fun exportRedacted(snapshot: TechnicalDiagnosticsSnapshot? = null): File {
        val current = snapshot ?: capture()
        return withContext(Dispatchers.IO) {
            // mkdirs' result is not checked. Files older than ExportLifetime, 24 hours, are
            // deleted before writing, and listFiles returning null skips the cleanup.
            val directory = File(appContext.cacheDir, "diagnostics").apply { mkdirs() }
            directory.listFiles()
                ?.filter { System.currentTimeMillis() - it.lastModified() > ExportLifetime }
                ?.forEach { it.delete() }
            // Names use capturedAt in UTC at second precision, so capturedAt 0 gives
            // "19700101-000000". Two exports in the same second share a name, and outputStream
            // truncates the earlier file.
            val filename = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(current.capturedAt))
            val target = File(directory, "offgrid-diagnostics-$filename.json")
            target.outputStream().use { stream ->
                stream.write(current.toRedactedJson().toString(2).toByteArray(Charsets.UTF_8))
                stream.flush()
                // Syncs the descriptor so the bytes are on disk before the file is returned for
                // sharing.
                stream.fd.sync()
            }
            // The event records the size of the written file, read back from disk after the stream
            // is closed.
            record(
                DiagnosticCategory.App,
                "report_exported",
                "Redacted diagnostics report prepared",
                details = mapOf("bytes" to target.length().toString()),
            )
            target
        }
    }

    /**
     * Blank ids are ignored. An unknown id gets a default DiagnosticPeerRuntime before the
     * transform runs. update may call the transform more than once under contention, so transforms
     * must not have side effects; the ones here only read the clock.
     */
    private fun updatePeer(
        peerId: String,
        transform: (DiagnosticPeerRuntime) -> DiagnosticPeerRuntime,
    ) {
        if (peerId.isBlank()) return
        mutableRadio.update { current ->
            val next = (current.peers[peerId] ?: DiagnosticPeerRuntime(peerId)).let(transform)
            current.copy(peers = current.peers + (peerId to next))
        }
    }

    /**
     * Each probe runs under runCatching, so a missing service or a thrown exception gives false,
     * or "Unavailable" for the Play services version, instead of failing capture.
     */
    private fun systemSnapshot(): DiagnosticSystemSnapshot {
        val packageManager = appContext.packageManager
        val playServices = runCatching {
            val info = packageManager.getPackageInfo("com.google.android.gms", 0)
            // longVersionCode is used from API 28 on; earlier releases read the deprecated int
            // versionCode.
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toString()
            else @Suppress("DEPRECATION") info.versionCode.toString()
        }.getOrDefault("Unavailable")
        val bluetoothEnabled = runCatching {
            appContext.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        }.getOrDefault(false)
        val wifiEnabled = runCatching {
            appContext.getSystemService(WifiManager::class.java)?.isWifiEnabled == true
        }.getOrDefault(false)
        val locationEnabled = runCatching {
            val manager = appContext.getSystemService(LocationManager::class.java)
            // From API 28 one system switch decides. Earlier releases count location as on when
            // either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= 28) manager?.isLocationEnabled == true
            else manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                manager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        }.getOrDefault(false)
        val power = appContext.getSystemService(PowerManager::class.java)
        // Maps every permission name from NearbyPermissions.diagnosticPermissions to whether it is
        // granted right now.
        val permissionNames = NearbyPermissions.diagnosticPermissions(appContext).associateWith { name ->
            ContextCompat.checkSelfPermission(appContext, name) == PackageManager.PERMISSION_GRANTED
        }
        return DiagnosticSystemSnapshot(
            appVersion = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE.toLong(),
            buildType = BuildConfig.BUILD_TYPE,
            gitCommit = BuildConfig.GIT_COMMIT,
            deviceManufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            googlePlayServicesVersion = playServices,
            processUptimeMillis = SystemClock.elapsedRealtime() - processStartedAtElapsed,
            bluetoothEnabled = bluetoothEnabled,
            wifiEnabled = wifiEnabled,
            locationEnabled = locationEnabled,
            notificationsEnabled = NotificationManagerCompat.from(appContext).areNotificationsEnabled(),
            ignoringBatteryOptimizations = power?.isIgnoringBatteryOptimizations(appContext.packageName) == true,
            freeStorageBytes = appContext.filesDir.usableSpace,
            permissions = permissionNames,
        )
    }

    /**
     * Builds readable issue lines in a fixed order. Lines that start with "ERROR:" mark conditions
     * capture treats as Broken, and all others only degrade health.
     */
    private fun healthIssues(
        backend: BackendSnapshot,
        runtime: DiagnosticRadioRuntime,
        system: DiagnosticSystemSnapshot,
        integrity: DiagnosticIntegritySnapshot?,
    ): List<String> {
        val output = mutableListOf<String>()
        val readiness = ReadinessInspector.snapshot(appContext, backend.transportState)
        // Compares with false, so a transport permission is counted as missing only if the system
        // map lists it as denied.
        val missingRequired = NearbyPermissions.transportPermissions()
            .filter { system.permissions[it] == false }
        if (missingRequired.isNotEmpty()) {
            output += "ERROR:One or more required Nearby permissions are missing"
        }
        // Denied permissions outside the transport set are listed by short name, so
        // "android.permission.POST_NOTIFICATIONS" shows as "POST_NOTIFICATIONS".
        val optional = system.permissions.filterValues { !it }.keys
            .filter { it !in NearbyPermissions.transportPermissions() }
        if (optional.isNotEmpty()) output += "Optional permission missing: ${optional.joinToString { it.substringAfterLast('.') }}"
        if (!system.bluetoothEnabled) output += "ERROR:Bluetooth is switched off"
        if (!system.wifiEnabled) output += "Wi-Fi is switched off; high-bandwidth links may be unavailable"
        // The disabled-notifications issue appears only while hasNotificationPermission returns
        // true.
        if (!system.notificationsEnabled && NearbyPermissions.hasNotificationPermission(appContext)) {
            output += "Notifications are disabled"
        }
        if (!readiness.messageChannelReady) output += "Message alert sound or vibration is disabled"
        if (!readiness.priorityChannelReady) output += "Priority alert sound or vibration is disabled"
        if (!readiness.incomingCallChannelReady) output += "Incoming call alert vibration is disabled"
        if (!readiness.serviceNotificationChannelReady) output += "Nearby service status notification is disabled"
        if (!readiness.fullScreenCallAlertsAllowed) output += "Full-screen incoming call alerts are disabled"
        if (!readiness.microphonePermissionGranted) output += "Microphone access for calls is missing"
        if (!system.ignoringBatteryOptimizations) output += "Battery optimization can stop background discovery"
        if (readiness.backgroundRestricted) output += "ERROR:Android has background-restricted Offgrid"
        if (!runtime.serviceRunning) output += "ERROR:Nearby foreground service is not running"
        // Inactive advertising or discovery is reported only while the service runs and no start
        // is pending, so a stopped service does not also produce these two lines.
        if (runtime.serviceRunning && !runtime.advertisingActive && !runtime.advertisingStarting) {
            output += "Advertising is inactive"
        }
        if (runtime.serviceRunning && !runtime.discoveryActive && !runtime.discoveryStarting) {
            output += "Discovery is inactive"
        }
        // The transport's own message is used when present, else a generic text.
        if (backend.transportState == TransportState.Error) {
            output += "ERROR:${backend.transportMessage ?: "Nearby transport reported an error"}"
        }
        // LowStorageThreshold is 128 × 1,024 × 1,024 = 134,217,728 bytes, matching the 128 MB in
        // the message.
        if (system.freeStorageBytes < LowStorageThreshold) output += "Free app storage is below 128 MB"
        if (integrity != null && !integrity.healthy) output += "ERROR:At least one database integrity check failed"
        // The last radio error has no "ERROR:" prefix, so on its own it gives Degraded, not
        // Broken.
        runtime.lastError?.let { output += "Latest radio error: $it" }
        return output
    }

    /**
     * Mesh relay, file and hop-ack packets go to Mesh, find and UWB negotiation packets to Uwb,
     * photo packets to Payload, and every other type to Connection.
     */
    private fun categoryFor(type: PacketType): DiagnosticCategory = when (type) {
        PacketType.MeshRelay, PacketType.MeshFileTransfer,
        PacketType.MeshHopAck,
        -> DiagnosticCategory.Mesh
        PacketType.FindRequest, PacketType.FindResponse,
        PacketType.UwbOffer, PacketType.UwbAnswer, PacketType.FindStop,
        -> DiagnosticCategory.Uwb
        PacketType.Photo, PacketType.PhotoTransfer -> DiagnosticCategory.Payload
        else -> DiagnosticCategory.Connection
    }

    /**
     * Collects every identifier in the snapshot (peer and endpoint ids, mesh origin, envelope,
     * recipient and forward ids, outbox ids, event peer and packet ids) as tokens. Sorting longest
     * first means a long id is replaced before any shorter id inside it. Names shorter than 3
     * characters are not masked.
     */
    private fun TechnicalDiagnosticsSnapshot.toRedactedJson(): JSONObject {
        val identifiers = linkedSetOf<String>()
        peers.forEach { peer ->
            identifiers += peer.peer.deviceId
            peer.runtime?.endpointId?.let(identifiers::add)
        }
        mesh.packets.forEach { packet ->
            identifiers += packet.originId
            identifiers += packet.envelopeId
            identifiers += packet.recipientId
            packet.receivedFromPeerId?.let(identifiers::add)
            identifiers += packet.forwardedToPeerIds
        }
        outbox.forEach { item ->
            identifiers += item.envelopeId
            identifiers += item.peerId
        }
        events.forEach { event ->
            event.peerId?.let(identifiers::add)
            event.packetId?.let(identifiers::add)
        }
        val tokens = identifiers.filter(String::isNotBlank).sortedByDescending(String::length)
        val names = peers.mapNotNull { it.peer.displayName.takeIf { name -> name.length >= 3 } }
            .distinct()
            .sortedByDescending(String::length)
        // Order matters: ids after known phrases go first, then exact tokens and their 8-character
        // prefixes, then names become "[peer]", and any remaining canonical UUID is hashed last. A
        // prefix maps to the full token's hash, so with token "0123456789abcdef" a truncated
        // "01234567" gets the same label as the full id.
        fun redactText(input: String): String {
            var output = EmbeddedIdentifierPattern.replace(input) { match ->
                "${match.groupValues[1]}${redactedId(match.groupValues[2])}"
            }
            tokens.forEach { token ->
                output = output.replace(token, redactedId(token))
                if (token.length > IdentifierPrefixLength) {
                    output = output.replace(token.take(IdentifierPrefixLength), redactedId(token))
                }
            }
            names.forEach { name -> output = output.replace(name, "[peer]") }
            return CanonicalUuidPattern.replace(output) { match -> redactedId(match.value) }
        }

        // Structured id fields go straight through redactedId and free-text fields through
        // redactText. Counts, flags, versions and device fields are written unchanged, and null
        // values leave their key out of the JSON object.
        return JSONObject()
            .put("format", "offgrid-diagnostics-v1")
            .put("capturedAt", capturedAt)
            .put("health", health.name)
            .put("healthIssues", JSONArray(healthIssues.map(::redactText)))
            .put(
                "system",
                JSONObject()
                    .put("appVersion", system.appVersion)
                    .put("versionCode", system.versionCode)
                    .put("buildType", system.buildType)
                    .put("gitCommit", system.gitCommit)
                    .put("manufacturer", system.deviceManufacturer)
                    .put("model", system.deviceModel)
                    .put("androidVersion", system.androidVersion)
                    .put("apiLevel", system.apiLevel)
                    .put("googlePlayServicesVersion", system.googlePlayServicesVersion)
                    .put("processUptimeMillis", system.processUptimeMillis)
                    .put("bluetoothEnabled", system.bluetoothEnabled)
                    .put("wifiEnabled", system.wifiEnabled)
                    .put("locationEnabled", system.locationEnabled)
                    .put("notificationsEnabled", system.notificationsEnabled)
                    .put("ignoringBatteryOptimizations", system.ignoringBatteryOptimizations)
                    .put("freeStorageBytes", system.freeStorageBytes)
                    .put("permissions", JSONObject(system.permissions)),
            )
            .put(
                "radio",
                JSONObject()
                    .put("serviceRunning", radio.serviceRunning)
                    .put("advertisingActive", radio.advertisingActive)
                    .put("discoveryActive", radio.discoveryActive)
                    .put("endpointsVisible", radio.endpointsVisible)
                    .put("endpointsFoundTotal", radio.endpointsFoundTotal)
                    .put("endpointsLostTotal", radio.endpointsLostTotal)
                    .put("advertisingStarts", radio.advertisingStarts)
                    .put("discoveryStarts", radio.discoveryStarts)
                    .put("surfaceRefreshes", radio.surfaceRefreshes)
                    .put("connectionFailures", radio.connectionFailures)
                    .put("authenticationFailures", radio.authenticationFailures)
                    .put("lastError", radio.lastError?.let(::redactText)),
            )
            .put(
                "peers",
                JSONArray(
                    peers.map { peer ->
                        JSONObject()
                            .put("peer", redactedId(peer.peer.deviceId))
                            .put("friendship", peer.peer.friendship.name)
                            .put("nearby", peer.peer.isNearby)
                            .put("connected", peer.peer.isConnected)
                            .put("capabilities", JSONArray(peer.peer.capabilities.sorted()))
                            .put("relayActivity", peer.relayActivity)
                            .put("queuedItems", peer.queuedItems)
                            .put("phase", peer.runtime?.phase?.name)
                            .put("incomingConnection", peer.runtime?.incomingConnection)
                            .put("bandwidth", peer.runtime?.bandwidth?.name)
                            .put("inferredTransport", peer.runtime?.inferredTransport)
                            .put("bytesSent", peer.runtime?.bytesSent ?: 0L)
                            .put("bytesReceived", peer.runtime?.bytesReceived ?: 0L)
                            .put("connectionAttempts", peer.runtime?.connectionAttempts ?: 0)
                            .put("successfulConnections", peer.runtime?.successfulConnections ?: 0)
                            .put("failures", peer.runtime?.failures ?: 0)
                            .put("reconnects", peer.runtime?.reconnects ?: 0)
                            .put("pingLatencyMillis", peer.runtime?.pingLatencyMillis)
                            .put("lastDisconnectReason", peer.runtime?.lastDisconnectReason?.let(::redactText))
                    },
                ),
            )
            .put(
                "mesh",
                JSONObject()
                    .put("cachedPackets", mesh.cachedPackets)
                    .put("cachedPhotos", mesh.cachedPhotos)
                    .put("cachedPhotoBytes", mesh.cachedPhotoBytes)
                    .put("packetLimit", mesh.packetLimit)
                    .put("photoLimitBytes", mesh.photoLimitBytes)
                    .put(
                        "packets",
                        JSONArray(
                            mesh.packets.map { packet ->
                                JSONObject()
                                    .put("origin", redactedId(packet.originId))
                                    .put("packet", redactedId(packet.envelopeId))
                                    .put("recipient", redactedId(packet.recipientId))
                                    .put("type", packet.type.name)
                                    .put("hopCount", packet.hopCount)
                                    .put("expiresAt", packet.expiresAt)
                                    .put("receivedFrom", packet.receivedFromPeerId?.let(::redactedId))
                                    .put("forwardedTo", JSONArray(packet.forwardedToPeerIds.map(::redactedId)))
                                    .put("hasPhoto", packet.hasPhoto)
                                    .put("photoBytes", packet.photoBytes)
                                    .put("generated", packet.generated)
                            },
                        ),
                    ),
            )
            .put(
                "outbox",
                JSONArray(
                    outbox.map { item ->
                        JSONObject()
                            .put("packet", redactedId(item.envelopeId))
                            .put("peer", redactedId(item.peerId))
                            .put("type", item.type.name)
                            .put("attempts", item.attempts)
                            .put("relayCustody", item.relayCustody)
                    },
                ),
            )
            .put(
                "databases",
                JSONArray(
                    databases.map { database ->
                        JSONObject()
                            .put("name", database.name)
                            .put("schemaVersion", database.schemaVersion)
                            .put("sizeBytes", database.sizeBytes)
                            .put("tableCounts", JSONObject(database.tableCounts))
                            .put("integrity", database.integrity)
                    },
                ),
            )
            .put(
                "photoStorage",
                JSONObject()
                    .put("conversationFiles", photoStorage.conversationFiles)
                    .put("conversationBytes", photoStorage.conversationBytes)
                    .put("relayFiles", photoStorage.relayFiles)
                    .put("relayBytes", photoStorage.relayBytes)
                    .put("relayLimitBytes", photoStorage.relayLimitBytes)
                    .put("temporaryFiles", photoStorage.temporaryFiles)
                    .put("temporaryBytes", photoStorage.temporaryBytes),
            )
            .put(
                "uwb",
                JSONObject()
                    .put("hardwareSupported", uwb.localCapability.hardwareSupported)
                    .put("ready", uwb.localCapability.ready)
                    .put("available", uwb.localCapability.available)
                    .put("distanceSupported", uwb.localCapability.distanceSupported)
                    .put("azimuthSupported", uwb.localCapability.azimuthSupported)
                    .put("elevationSupported", uwb.localCapability.elevationSupported)
                    .put("phase", uwb.session.phase.name)
                    .put("role", uwb.session.role?.name)
                    .put("peer", uwb.session.peerId?.let(::redactedId))
                    .put("distanceMeters", uwb.session.distanceMeters)
                    .put("azimuthDegrees", uwb.session.azimuthDegrees)
                    .put("elevationDegrees", uwb.session.elevationDegrees)
                    .put("message", uwb.session.message?.let(::redactText)),
            )
            .put(
                "events",
                JSONArray(
                    events.map { event ->
                        JSONObject()
                            .put("timestamp", event.timestamp)
                            .put("category", event.category.name)
                            .put("severity", event.severity.name)
                            .put("code", event.code)
                            .put("message", redactText(event.message))
                            .put("peer", event.peerId?.let(::redactedId))
                            .put("packet", event.packetId?.let(::redactedId))
                            .put(
                                "details",
                                JSONObject().apply {
                                    // Detail keys that contain "id" in any case, such as
                                    // "endpointId", are hashed as a whole. Other values, such as
                                    // "bytes" or "reasonLabel", go through redactText.
                                    event.details.forEach { (key, value) ->
                                        put(
                                            key,
                                            if (key.contains("id", ignoreCase = true)) redactedId(value)
                                            else redactText(value),
                                        )
                                    }
                                },
                            )
                    },
                ),
            )
    }

    /**
     * Takes the SHA-256 of the UTF-8 bytes, writes it as lowercase hex and keeps the first 12 hex
     * characters after "id-". The same input always gives the same label, so one id can be
     * followed across sections of a report.
     */
    private fun redactedId(value: String): String {
        return "id-" + MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
            .take(12)
    }

    /**
     * Holds the collaborators given to attachSources, written as one reference so readers never
     * see a partial set.
     */
    private data class Sources(
        val repository: OffgridRepository,
        val mainStore: OffgridStore,
        val meshStore: MeshStore,
        val photoProcessor: PhotoProcessor,
        val meshFileStore: MeshFileStore,
        val uwbCoordinator: UwbCoordinator,
    )

    private companion object {
        /**
         * Caps only the in-memory event list that is exposed and exported.
         */
        const val MaxVisibleEvents = 1_000
        /**
         * 24 × 60 × 60 × 1,000 = 86,400,000 ms; older export files are deleted on the next export.
         */
        const val ExportLifetime = 24 * 60 * 60 * 1_000L
        const val LowStorageThreshold = 128L * 1_024L * 1_024L
        /**
         * Length of the token prefix that redactText also replaces, and only for tokens longer
         * than this.
         */
        const val IdentifierPrefixLength = 8
        /**
         * SharedPreferences file that holds the timestamp of the newest exit already recorded.
         */
        const val ExitPreferences = "offgrid_process_exit_diagnostics"
        const val LastExitTimestampKey = "last_recorded_exit_timestamp"

        // Exit reasons added after API 30.
        const val ExitReasonMemoryLimiter = 17
        const val ExitReasonPackageUpdated = 16
        const val ExitReasonPackageStateChange = 15
        /**
         * Compared with ApplicationExitInfo.reason in exitReasonLabel and exitSeverity alongside
         * the platform constants.
         */
        const val ExitReasonFreezer = 14

        /**
         * Matches case-insensitive UUIDs with version digit 1 to 5 and variant 8, 9, a or b
         * between word boundaries, so ids missing from the token set are still hashed.
         */
        val CanonicalUuidPattern = Regex(
            pattern = "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-" +
                "[89ab][0-9a-f]{3}-[0-9a-f]{12}\\b",
        )
        /**
         * Group 1 keeps the phrase and its whitespace, and group 2, a run of at least 4 letters,
         * digits, underscores or hyphens, is hashed. With (?i), "request timed out for AB12"
         * becomes "request timed out for " plus the hash of "AB12".
         */
        val EmbeddedIdentifierPattern = Regex(
            pattern = "(?i)((?:connection from|connection threw for|negotiation:|" +
                "request failed for|request threw for|request timed out for|" +
                "authentication timed out for|payload failed for)" +
                "\\s+)([a-z0-9_-]{4,})",
        )
    }
}
