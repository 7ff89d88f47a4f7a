/*
 * Drives OffgridQuickSettingsTileService by hand under Robolectric. A first click must start
 * NearbyService and make the tile show "Active". A second click must stop the service, clear
 * OffgridServiceState and show "Stopped". A separate test checks that NEARBY_WIFI_DEVICES is
 * requested for API 33 but not for API 32.
 */
package com.raldera.nearby.backend

import androidx.test.core.app.ApplicationProvider
import com.raldera.nearby.OffgridApplication
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class QuickSettingsTileTest {
    /**
     * Runs AndroidKeyStoreStandIn.install before each test. With LazyApplication on, the app is
     * only created when getApplicationContext is first called in the test, which comes after this.
     */
    @get:Rule val keystore = object : ExternalResource() {
        override fun before() = AndroidKeyStoreStandIn.install()
    }

    @Test fun aClickStartsTheServiceAndASecondStopsIt() {
        val app = ApplicationProvider.getApplicationContext<OffgridApplication>()
        shadowOf(app).grantPermissions(*NearbyPermissions.transportPermissions())
        val tile = Robolectric.setupService(OffgridQuickSettingsTileService::class.java)
        tile.onStartListening()
        assertEquals("Stopped", tile.qsTile.subtitle)

        tile.onClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(NearbyService::class.java.name, start.component?.className)
        // The click only records a start request, so the service is built from that intent and
        // started here; only then can the tile read it as running.
        val service = Robolectric.buildService(NearbyService::class.java, start).create().startCommand(0, 1)
        tile.onStartListening()
        assertEquals("Active", tile.qsTile.subtitle)

        tile.onClick()
        assertEquals(NearbyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(false, OffgridServiceState.isEnabled(app))
        assertEquals("Stopped", tile.qsTile.subtitle)
        service.destroy()
    }

    @Test fun anApi32DeviceIsAskedNoPermissionThatComesOnlyAt33() {
        val nearbyWifiDevices = "android.permission.NEARBY_WIFI_DEVICES"
        assertEquals(false, nearbyWifiDevices in NearbyPermissions.transportPermissionsForApi(32))
        assertEquals(true, nearbyWifiDevices in NearbyPermissions.transportPermissionsForApi(33))
    }
}
