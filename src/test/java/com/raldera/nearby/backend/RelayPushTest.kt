package com.raldera.nearby.backend

import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.raldera.nearby.OffgridApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

/** Push wake-ups and push endpoints of the internet relay, through the app as it starts. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayPushTest {
    init {
        AndroidKeyStoreStandIn.install()
    }

    private val server = startTrustedRelay()
    private val app: OffgridApplication get() = ApplicationProvider.getApplicationContext()

    @After
    fun stopRelay() = server.close()

    @Test
    fun aDataPushStartsTheServiceOnlyWhileTheRelayIsOn() {
        OffgridServiceState.setEnabled(app, true)
        shadowOf(app).grantPermissions(*NearbyPermissions.transportPermissions())
        app.updateRelaySettings(true, server.publicBaseUrl).getOrThrow()
        val messaging = Robolectric.setupService(OffgridFirebaseMessagingService::class.java)
        shadowOf(app).clearStartedServices()

        messaging.onMessageReceived(RemoteMessage(Bundle().apply { putString("wake", "1") }))
        assertEquals(NearbyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        app.setRelayEnabled(false).getOrThrow()
        messaging.onMessageReceived(RemoteMessage(Bundle().apply { putString("wake", "1") }))
        assertNull(shadowOf(app).nextStartedService)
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
        val deadline = System.currentTimeMillis() + 30_000
        while (server.publicBaseUrl in app.relaySettingsStore.pendingPushRevocations() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertFalse(server.publicBaseUrl in app.relaySettingsStore.pendingPushRevocations())
        service.destroy()
    }
}
