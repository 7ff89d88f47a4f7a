package com.raldera.nearby.backend

import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.raldera.nearby.OffgridApplication
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.keystore.AndroidKeyStoreStandIn

/**
 * Runs this JVM's app as one phone: Robolectric's own data directories, a radio in the Nearby
 * stand-in, and NearbyService started the way the app starts it. Test classes that boot a phone
 * create the application lazily (@LazyApplication), so the keystore stand-in is in before it.
 */
object PhoneHarness {
    fun boot(air: File, radio: String, name: String): OffgridApplication {
        System.setProperty("nearby.air", air.path)
        System.setProperty("nearby.radio", radio)
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<OffgridApplication>()
        shadowOf(app).grantPermissions(*NearbyPermissions.transportPermissions(), *NearbyPermissions.notificationPermissions())
        // A phone given a UWB position has the radio: its feature and permission, read again as after the permission prompt.
        if (System.getProperty("uwb.position") != null) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_UWB, true)
            shadowOf(app).grantPermissions(*NearbyPermissions.uwbPermissions())
            app.uwbCoordinator.refreshCapabilities()
        }
        app.repository.updateDisplayName(name)
        await("the display name") { app.identityManager.profile.displayName == name }
        OffgridServiceState.setEnabled(app, true)
        check(OffgridServiceState.startIfEnabled(app, reason = "phone started"))
        // Robolectric plays the system here: it creates the service the app asked to start.
        val intent = checkNotNull(shadowOf(app).nextStartedService)
        Robolectric.buildService(NearbyService::class.java, intent).create().startCommand(0, 1)
        return app
    }

    /** Lets the main looper run (with the clock) for about the given real time. */
    fun pump(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    fun await(what: String, timeoutMillis: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            pump(100)
        }
    }
}
