/*
 * Builds the app's backend objects once, in onCreate, creating each from ones built before it, and
 * exposes them as read-only properties for the rest of the app. Relay settings changes go through
 * the three update methods. They save the change through the settings store and, only when the
 * stored value changed, rebuild the relay client and call socket factory and give the call runtime
 * a new media engine. A coroutine started in onCreate passes each peer authorization revocation
 * from the repository to the UWB and call coordinators.
 */
package com.raldera.nearby

import android.app.Application
import android.content.Context

import com.raldera.nearby.backend.DiagnosticsManager
import com.raldera.nearby.backend.E2eeManager
import com.raldera.nearby.backend.IdentityManager
import com.raldera.nearby.backend.MeshController
import com.raldera.nearby.backend.MeshFileStore
import com.raldera.nearby.backend.MeshStore
import com.raldera.nearby.backend.NearbyNotifier
import com.raldera.nearby.backend.OffgridRepository
import com.raldera.nearby.backend.OffgridStore
import com.raldera.nearby.backend.PhotoProcessor
import com.raldera.nearby.backend.ProtocolCodec
import com.raldera.nearby.backend.RelayBlobCrypto
import com.raldera.nearby.backend.RelayCallSocketFactory
import com.raldera.nearby.backend.RelayClient
import com.raldera.nearby.backend.RelayCoordinator
import com.raldera.nearby.backend.RelayPermitCodec
import com.raldera.nearby.backend.RelayPermitStore
import com.raldera.nearby.backend.RelaySettings
import com.raldera.nearby.backend.RelaySettingsStore
import com.raldera.nearby.backend.UwbCoordinator
import com.raldera.nearby.call.CallRangeTestSettingsStore
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.InternetCallMediaEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Every lateinit property below is set in onCreate, and only this class can assign it; reading one
 * before onCreate has set it throws UninitializedPropertyAccessException.
 */
class OffgridApplication : Application() {
    lateinit var diagnostics: DiagnosticsManager
        private set
    lateinit var e2eeManager: E2eeManager
        private set
    lateinit var identityManager: IdentityManager
        private set
    lateinit var protocolCodec: ProtocolCodec
        private set
    lateinit var repository: OffgridRepository
        private set
    lateinit var store: OffgridStore
        private set
    lateinit var meshStore: MeshStore
        private set
    lateinit var meshFileStore: MeshFileStore
        private set
    lateinit var meshController: MeshController
        private set
    lateinit var photoProcessor: PhotoProcessor
        private set
    lateinit var notifier: NearbyNotifier
        private set
    lateinit var relayPermitCodec: RelayPermitCodec
        private set
    lateinit var relayCoordinator: RelayCoordinator
        private set
    lateinit var relayPermitStore: RelayPermitStore
        private set
    lateinit var relaySettingsStore: RelaySettingsStore
        private set
    lateinit var relayBlobCrypto: RelayBlobCrypto
        private set
    lateinit var callRangeTestSettingsStore: CallRangeTestSettingsStore
        private set
    lateinit var uwbCoordinator: UwbCoordinator
        private set

    /**
     * Null whenever relay is disabled and replaced only by configureInternetCallRelay; volatile so
     * other threads read the latest client without taking the lock.
     */
    @Volatile
    var relayClient: RelayClient? = null
        private set

    /**
     * Set together with relayClient from the same settings, so the two are either both null or
     * both set.
     */
    @Volatile
    var relayCallSocketFactory: RelayCallSocketFactory? = null
        private set

    /**
     * SupervisorJob keeps a failing child from cancelling other children of this scope.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        diagnostics = DiagnosticsManager(this)
        e2eeManager = E2eeManager(this)
        identityManager = IdentityManager(this, e2eeManager)
        protocolCodec = ProtocolCodec(identityManager, e2eeManager)
        store = OffgridStore(this)
        photoProcessor = PhotoProcessor(this)
        relayBlobCrypto = RelayBlobCrypto(this)
        // The repository takes the store, identity, codec, photo processor, diagnostics and blob
        // crypto, so all of these must be created above it.
        repository = OffgridRepository(
            store = store,
            identityManager = identityManager,
            protocolCodec = protocolCodec,
            photoProcessor = photoProcessor,
            diagnostics = diagnostics,
            relayBlobCrypto = relayBlobCrypto,
        )
        meshStore = MeshStore(this)
        meshFileStore = MeshFileStore(this)
        meshController = MeshController(
            repository = repository,
            identityManager = identityManager,
            protocolCodec = protocolCodec,
            meshStore = meshStore,
            meshFileStore = meshFileStore,
            photoProcessor = photoProcessor,
        )
        notifier = NearbyNotifier(this)
        relayPermitCodec = RelayPermitCodec(identityManager)
        relayPermitStore = RelayPermitStore(
            context = this,
            codec = relayPermitCodec,
            localDeviceId = identityManager.profile.deviceId,
        )
        relayCoordinator = RelayCoordinator(
            repository = repository,
            identityManager = identityManager,
            protocolCodec = protocolCodec,
            permitCodec = relayPermitCodec,
            permitStore = relayPermitStore,
            diagnostics = diagnostics,
        )
        relaySettingsStore = RelaySettingsStore(this)
        callRangeTestSettingsStore = CallRangeTestSettingsStore(this)
        // Placed after relayCoordinator because the rebuild reads identityManager, repository,
        // relayCoordinator and diagnostics; moving it above any of their assignments would throw
        // on the unset lateinit.
        configureInternetCallRelay(relaySettingsStore.current)
        uwbCoordinator = UwbCoordinator(
            context = this,
            repository = repository,
            identityManager = identityManager,
            protocolCodec = protocolCodec,
            notifier = notifier,
            diagnostics = diagnostics,
        )
        // UNDISPATCHED runs the block on the current thread up to its first suspension, so
        // collecting revocations begins before onCreate returns rather than on a later dispatch.
        applicationScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // For each revoked peer id, the UWB coordinator is told first, then the call
            // coordinator; an exception from either ends this collector, while the scope itself
            // survives.
            repository.authorizationRevocations.collect { peerDeviceId ->
                uwbCoordinator.onPeerAuthorizationRevoked(peerDeviceId)
                CallRuntime.get(this@OffgridApplication)
                    .coordinator
                    .onPeerAuthorizationRevoked(peerDeviceId)
            }
        }
        // Attached last, after every source it is given has been built.
        diagnostics.attachSources(
            repository = repository,
            mainStore = store,
            meshStore = meshStore,
            photoProcessor = photoProcessor,
            meshFileStore = meshFileStore,
            uwbCoordinator = uwbCoordinator,
        )
    }

    fun setRelayEnabled(enabled: Boolean): Result<RelaySettings> {
        // Read before the write so that a change which leaves the settings equal can be detected.
        val previous = relaySettingsStore.current
        val result = relaySettingsStore.setEnabled(enabled)
        // A failed Result is returned unchanged without reconfiguring, and on success settings
        // equal to the previous ones skip the rebuild, so setRelayEnabled(true) while already
        // enabled keeps the current client and factory open.
        result.onSuccess { settings ->
            if (settings != previous) {
                configureInternetCallRelay(settings)
            }
        }
        return result
    }

    fun updateRelaySettings(enabled: Boolean, serverUrl: String): Result<RelaySettings> {
        val previous = relaySettingsStore.current
        val result = relaySettingsStore.update(enabled, serverUrl)
        result.onSuccess { settings ->
            if (settings != previous) {
                configureInternetCallRelay(settings)
            }
        }
        return result
    }

    /** Applies only the server URL, leaving the enabled flag as it is. */
    fun updateRelayServerUrl(serverUrl: String): Result<RelaySettings> {
        // Uses the same change check as the two methods above.
        val previous = relaySettingsStore.current
        val result = relaySettingsStore.updateServerUrl(serverUrl)
        result.onSuccess { settings ->
            if (settings != previous) {
                configureInternetCallRelay(settings)
            }
        }
        return result
    }

    /**
     * Synchronized so concurrent updates rebuild one at a time, each reading the factory that the
     * previous rebuild published before closing it.
     */
    @Synchronized
    private fun configureInternetCallRelay(settings: RelaySettings) {
        val previousFactory = relayCallSocketFactory
        // Disabled settings yield no client, no factory and a null engine, so disabling still
        // closes the old factory and detaches internet media.
        val activeSettings = settings.takeIf { it.enabled }
        val nextClient = activeSettings?.let {
            RelayClient(
                identityManager = identityManager,
                serverUrl = it.serverUrl,
            )
        }
        val nextFactory = nextClient?.let {
            RelayCallSocketFactory(
                context = this,
                repository = repository,
                relayCoordinator = relayCoordinator,
                relayClient = it,
                diagnostics = diagnostics,
            )
        }
        // The new pair is published before the old factory is closed.
        relayClient = nextClient
        relayCallSocketFactory = nextFactory
        val callRuntime = CallRuntime.get(this)
        val nextEngine: InternetCallMediaEngine? =
            nextFactory?.let { callRuntime.createInternetMediaEngine(it) }
        // The old factory is closed after its replacement is built and before the new engine, or
        // null, is attached to the call runtime.
        previousFactory?.close()
        callRuntime.attachInternetMedia(nextEngine)
    }
}
