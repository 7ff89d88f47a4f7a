/*
 * Keeps the nearby transport running as a foreground service while background operation is
 * enabled, and rebuilds an internet relay transport each time the relay settings flow emits.
 * onCreate enters the foreground, starts and registers the nearby transport, then collects
 * settings on a main-thread scope. Each emission bumps a generation counter, stops the previous
 * relay transport and push-revocation sweep, and builds a replacement. The sweep runs on IO,
 * deleting this phone's push endpoint from relay servers that are pending revocation and no longer
 * active. onDestroy bumps the generation, closes the sweep's client, cancels the scope and stops
 * both transports.
 */
package com.raldera.nearby.backend

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.raldera.nearby.OffgridApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NearbyService : Service() {

    private lateinit var diagnostics: DiagnosticsManager
    /**
     * The SupervisorJob keeps one failing child, such as the sweep, from cancelling the settings
     * collector. Main.immediate keeps the collector's updates to relayGeneration and
     * relayTransport on the main thread.
     */
    private val relayConfigurationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var transport: NearbyConnectionsTransport? = null
    private var relayTransport: RelayTransport? = null
    private var pushRevocationJob: Job? = null
    /**
     * Volatile because the IO sweep writes this while the main thread reads and closes it in
     * cancelPushRevocationSweep and onDestroy.
     */
    @Volatile
    private var pushRevocationClient: RelayClient? = null
    /**
     * Each RelayTransport captures the value current when it was built. Once this moves past that
     * value, its generationIsCurrent check returns false.
     */
    private var relayGeneration = 0L

    override fun onCreate() {
        super.onCreate()
        val app = application as OffgridApplication
        diagnostics = app.diagnostics
        if (!OffgridServiceState.isEnabled(this)) {
            diagnostics.record(
                DiagnosticCategory.Recovery,
                "service_create_disabled",
                "Nearby service startup was ignored because background operation is disabled",
            )
            stopSelf()
            return
        }
        // If startForeground throws, the first onFailure records the error class. The second stops
        // the service and returns from onCreate, so no transport or settings collector is started.
        runCatching {
            ServiceCompat.startForeground(
                this,
                NearbyNotifier.ServiceNotificationId,
                app.notifier.serviceNotification(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q on, the foreground service type must be declared. Earlier
                    // releases get 0.
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                } else {
                    0
                },
            )
        }.onFailure { error ->
            diagnostics.record(
                DiagnosticCategory.Recovery,
                "foreground_service_start_failed",
                "Nearby foreground service could not enter the foreground",
                severity = DiagnosticSeverity.Error,
                details = mapOf("error" to error.javaClass.simpleName),
            )
        }.onFailure {
            stopSelf()
            return
        }
        transport = NearbyConnectionsTransport(
            context = this,
            repository = app.repository,
            identityManager = app.identityManager,
            protocolCodec = app.protocolCodec,
            notifier = app.notifier,
            photoProcessor = app.photoProcessor,
            uwbCoordinator = app.uwbCoordinator,
            meshController = app.meshController,
            relayCoordinator = app.relayCoordinator,
            diagnostics = diagnostics,
        ).also {
            diagnostics.registerTransport(it)
            it.start()
        }
        // UNDISPATCHED runs the collector at once on this call stack until its first suspension,
        // instead of posting it to the main queue.
        relayConfigurationScope.launch(start = CoroutineStart.UNDISPATCHED) {
            app.relaySettingsStore.settings.collect { settings ->
                replaceRelayTransport(app, settings)
            }
        }
        // Reached only after a successful foreground start. Both early returns leave the running
        // flag untouched.
        OffgridServiceState.markRunning(this, true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The enabled flag is checked again on every start request. A disabled service returns
        // START_NOT_STICKY, so the system will not recreate it. Otherwise START_STICKY asks for
        // recreation after the process is killed.
        if (!OffgridServiceState.isEnabled(this)) {
            diagnostics.record(
                DiagnosticCategory.Recovery,
                "service_disabled",
                "Nearby service stopped because background operation is disabled",
            )
            stopSelf(startId)
            return START_NOT_STICKY
        }
        transport?.start()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        OffgridServiceState.markRunning(this, false)
        // The generation is bumped before the transport is stopped, so the current relay transport
        // already sees itself as stale during shutdown.
        relayGeneration += 1
        relayTransport?.stop()
        relayTransport = null
        pushRevocationClient?.close()
        pushRevocationClient = null
        pushRevocationJob?.cancel()
        pushRevocationJob = null
        relayConfigurationScope.cancel()
        transport?.stop()
        // The guard covers a destroy where onCreate never assigned diagnostics.
        if (::diagnostics.isInitialized) transport?.let(diagnostics::unregisterTransport)
        super.onDestroy()
    }

    private suspend fun replaceRelayTransport(
        app: OffgridApplication,
        settings: RelaySettings,
    ) {
        // Example: settings switch from server A to B. The generation goes from 1 to 2, A's
        // transport is stopped and its check turns false, and B's transport is built holding 2.
        val generation = relayGeneration + 1
        relayGeneration = generation
        relayTransport?.stop()
        relayTransport = null
        // This suspends until any running sweep has finished, so two sweeps never overlap.
        cancelPushRevocationSweep()
        if (!settings.enabled) {
            diagnostics.record(
                DiagnosticCategory.Relay,
                "relay_transport_user_disabled",
                "Internet relay is turned off",
            )
            startPushRevocationSweep(app)
            return
        }
        // If RelayClient rejects the configuration, only the error is recorded. No relay transport
        // or sweep is started on this path.
        runCatching { RelayClient(app.identityManager, settings.serverUrl) }
            .onFailure { error ->
                diagnostics.record(
                    DiagnosticCategory.Relay,
                    "relay_transport_configuration_invalid",
                    "Internet relay configuration was rejected",
                    severity = DiagnosticSeverity.Error,
                    details = mapOf("error" to error.javaClass.simpleName),
                )
            }
            .onSuccess { relayClient ->
                relayTransport = RelayTransport(
                    context = this,
                    repository = app.repository,
                    identityManager = app.identityManager,
                    protocolCodec = app.protocolCodec,
                    relayCoordinator = app.relayCoordinator,
                    client = relayClient,
                    relayBlobCrypto = app.relayBlobCrypto,
                    photoProcessor = app.photoProcessor,
                    notifier = app.notifier,
                    diagnostics = diagnostics,
                    generationIsCurrent = { relayGeneration == generation },
                ).also { it.start() }
                // Retry old-endpoint deletion on this lifecycle as well.
                startPushRevocationSweep(app)
            }
    }

    private suspend fun cancelPushRevocationSweep() {
        // The in-use client is closed before the cancelAndJoin that waits for the sweep coroutine
        // to end.
        pushRevocationClient?.close()
        pushRevocationClient = null
        pushRevocationJob?.cancelAndJoin()
        pushRevocationJob = null
    }

    private fun startPushRevocationSweep(app: OffgridApplication) {
        // With nothing pending, no job is launched and pushRevocationJob stays null.
        if (app.relaySettingsStore.pendingPushRevocations().isEmpty()) return
        pushRevocationJob = relayConfigurationScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Current settings are re-read on every pass. The active server is filtered out so
                // its own endpoint is never deleted.
                val currentServer = app.relaySettingsStore.current
                    .takeIf { it.enabled }?.serverUrl
                val endpoints = app.relaySettingsStore.pendingPushRevocations()
                    .filterNot { it == currentServer }
                if (endpoints.isEmpty()) return@launch
                var changed = false
                endpoints.forEach { server ->
                    if (!isActive) return@forEach
                    // The pending list is checked again per server, since it can shrink while
                    // earlier servers are handled.
                    if (!app.relaySettingsStore.pendingPushRevocations().contains(server)) {
                        return@forEach
                    }
                    // If markEndpointRevoked returns false, this server is skipped for this pass
                    // and retried on the next one.
                    if (!PushTokenRegistry(
                            this@NearbyService,
                            diagnostics,
                            uploadScope = RelayEndpointPolicy.storageScope(server),
                        ).markEndpointRevoked()) {
                        return@forEach
                    }
                    // A client that cannot be built skips the server without recording anything.
                    val client = runCatching {
                        RelayClient(app.identityManager, server)
                    }.getOrNull() ?: return@forEach
                    // The client is published so cancellation and onDestroy can close it
                    // mid-request.
                    pushRevocationClient = client
                    val revoked = runCatching {
                        client.deletePushEndpoint(
                            PushEndpointOperationStore(
                                this@NearbyService,
                                RelayEndpointPolicy.storageScope(server),
                            ).revocationSequence(),
                        )
                    }.onFailure { error ->
                        diagnostics.record(
                            DiagnosticCategory.Relay,
                            "relay_push_revocation_failed",
                            "Old relay push wake-up removal will be retried",
                            severity = DiagnosticSeverity.Warning,
                            details = mapOf("error" to error.javaClass.simpleName),
                        )
                    }.isSuccess
                    client.close()
                    // The identity check clears the field only if it still holds this client.
                    if (pushRevocationClient === client) pushRevocationClient = null
                    // Settings are re-checked after the network call. If the user switched back to
                    // this server meanwhile, it stays pending.
                    val stillInactive = app.relaySettingsStore.current.let {
                        !it.enabled || it.serverUrl != server
                    }
                    if (revoked && stillInactive) {
                        // markPushRevoked is called first, so it runs even when changed is already
                        // true.
                        changed = app.relaySettingsStore.markPushRevoked(server) || changed
                        diagnostics.record(
                            DiagnosticCategory.Relay,
                            "relay_push_revoked",
                            "Removed this phone's wake-up endpoint from an old relay",
                        )
                    }
                }
                // A pass that marks anything revoked loops at once to recompute the list. Example:
                // two servers pending, one succeeds, so the loop repeats immediately. If the other
                // then fails, the sweep waits 60 s.
                if (!changed) delay(PUSH_REVOCATION_RETRY_MILLIS)
            }
        }
    }

    private companion object {
        /**
         * 60,000 ms, which is one minute.
         */
        const val PUSH_REVOCATION_RETRY_MILLIS = 60_000L
    }
}
