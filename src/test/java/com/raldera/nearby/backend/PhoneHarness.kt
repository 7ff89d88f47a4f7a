package com.raldera.nearby.backend

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.raldera.nearby.OffgridApplication
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.keystore.AndroidKeyStoreStandIn

/**
 * Runs this JVM's app as one phone: Robolectric's own data directories, a radio in the Nearby
 * stand-in, and NearbyService started the way the app starts it. Test classes that boot a phone
 * create the application lazily (@LazyApplication), so the keystore stand-in is in before it.
 */
object PhoneHarness {
    fun boot(air: File, radio: String, name: String, relayUrl: String? = System.getProperty("phone.relay")): OffgridApplication {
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
        // A phone given a relay is online, and its user turned the internet relay on with that server.
        if (relayUrl != null) {
            giveInternet(app)
            app.updateRelaySettings(true, relayUrl).getOrThrow()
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

    /** The host's active network gets the internet capability. */
    fun giveInternet(app: OffgridApplication) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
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

    /** Sends a small picture to the peer as the app does from the gallery; the photo message id. */
    fun sendPhoto(app: OffgridApplication, peerId: String): String {
        val picture = File(app.cacheDir, "picture.png")
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, 0x2060A0 + x * 0x100 + y)
        ImageIO.write(image, "png", picture)
        val sending = CoroutineScope(Dispatchers.IO).async { app.repository.sendPhoto(peerId, Uri.fromFile(picture)) }
        await("the photo prepared") { sending.isCompleted }
        return checkNotNull(runBlocking { sending.await() })
    }
}
