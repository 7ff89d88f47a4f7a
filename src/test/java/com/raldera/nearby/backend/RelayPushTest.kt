/*
 * Drives the app's relay push paths under Robolectric, with a RelayServer on loopback. A data
 * message carrying "wake" must start NearbyService, but only while the relay is on. A registered
 * installation id must be queued and then uploaded by the running service. Switching the relay off
 * must queue a push revocation, and the service must clear it later. AndroidKeyStoreStandIn is
 * installed in the constructor, before the lazily loaded application is first created.
 */
package com.raldera.nearby.backend

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.raldera.nearby.OffgridApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.keystore.AndroidKeyStoreStandIn

/** Push wake-ups and push endpoints of the internet relay, through the app as it starts. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayPushTest {
    init {
        AndroidKeyStoreStandIn.install()
    }

    private val server = startTrustedRelay()
    /**
     * A getter, so the application is looked up on every use; with LazyApplication the first use
     * creates it.
     */
    private val app: OffgridApplication get() = ApplicationProvider.getApplicationContext()

    @After
    fun stopRelay() = server.close()

    @Test
    fun aDataPushStartsTheServiceOnlyWhileTheRelayIsOn() {
        OffgridServiceState.setEnabled(app, true)
        shadowOf(app).grantPermissions(*NearbyPermissions.transportPermissions())
        app.updateRelaySettings(true, server.publicBaseUrl).getOrThrow()
        val messaging = Robolectric.setupService(OffgridFirebaseMessagingService::class.java)
        // Clears any start requests made during setup, so the next check sees only the start
        // caused by the push.
        shadowOf(app).clearStartedServices()

        messaging.onMessageReceived(RemoteMessage(Bundle().apply { putString("wake", "1") }))
        assertEquals(NearbyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // With the relay off, the same wake message must start nothing.
        app.setRelayEnabled(false).getOrThrow()
        messaging.onMessageReceived(RemoteMessage(Bundle().apply { putString("wake", "1") }))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aRegisteredInstallationIdIsUploadedToTheRelayByTheRunningService() {
        OffgridServiceState.setEnabled(app, true)
        shadowOf(app).grantPermissions(*NearbyPermissions.transportPermissions())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network is given the INTERNET capability before the service is created.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        app.updateRelaySettings(true, server.publicBaseUrl).getOrThrow()
        Robolectric.setupService(OffgridFirebaseMessagingService::class.java).onRegistered("installation-1")
        // A registry opened with the storage scope of the relay URL must see the token that
        // onRegistered saved.
        val registry = PushTokenRegistry(app, uploadScope = RelayEndpointPolicy.storageScope(server.publicBaseUrl))
        assertEquals("installation-1", registry.pendingToken())

        val service = Robolectric.buildService(NearbyService::class.java).create()
        // The running service must upload the token and clear it from the registry.
        awaitOnMain { registry.pendingToken() == null }
        service.destroy()
    }

    @Test
    fun switchingTheRelayOffRevokesThePushEndpointAtTheRelay() {
        app.updateRelaySettings(true, server.publicBaseUrl).getOrThrow()
        app.setRelayEnabled(false).getOrThrow()
        assertTrue(server.publicBaseUrl in app.relaySettingsStore.pendingPushRevocations())

        // The service's sweep deletes the endpoint at the old relay, then forgets the revocation.
        OffgridServiceState.setEnabled(app, true)
        shadowOf(app).grantPermissions(*NearbyPermissions.transportPermissions())
        val service = Robolectric.buildService(NearbyService::class.java).create()
        // The service must delete the endpoint at the old relay URL and then drop that URL from
        // the pending revocations.
        awaitOnMain { server.publicBaseUrl !in app.relaySettingsStore.pendingPushRevocations() }
        service.destroy()
    }

    /**
     * Polls for up to 30 seconds, idling the main looper between 100 ms sleeps so that work posted
     * to the main thread can run. The final assert turns a timeout into a test failure.
     */
    private fun awaitOnMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertTrue(condition())
    }
}
