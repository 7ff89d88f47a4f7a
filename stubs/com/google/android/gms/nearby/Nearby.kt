// Stand-in for Google Nearby Connections' entry point (play-services-nearby is not served here and
// the radio is a device): hands out this process's ConnectionsClient, which carries Nearby traffic
// between app processes on this machine over loopback (see connection/ConnectionsClient.kt).
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import java.io.File

object Nearby {
    private var client: ConnectionsClient? = null

    /**
     * One client per application and setting: the shared "air" directory (system property
     * nearby.air) and this device's radio name (system property nearby.radio).
     */
    @JvmStatic
    @Synchronized
    fun getConnectionsClient(context: Context): ConnectionsClient {
        val appContext = context.applicationContext
        val air = File(System.getProperty("nearby.air") ?: File(System.getProperty("java.io.tmpdir"), "nearby-air").path)
        val radio = System.getProperty("nearby.radio") ?: ConnectionsClient.defaultRadioName
        client?.takeIf { it.matches(appContext, air, radio) }?.let { return it }
        client?.shutdown()
        return ConnectionsClient(appContext, air, radio).also { client = it }
    }
}
