// Stand-in for androidx.core.uwb (not served by the registry; the UWB radio is a device): only the
// members the app calls. This host has no UWB radio, so the manager reports UWB unavailable and
// refuses to open ranging sessions.
package androidx.core.uwb

import android.content.Context
import java.util.concurrent.Executor

interface UwbManager {
    suspend fun isAvailable(): Boolean
    suspend fun controllerSessionScope(): UwbControllerSessionScope
    suspend fun controleeSessionScope(): UwbControleeSessionScope
    fun setUwbAvailabilityCallback(executor: Executor, observer: UwbAvailabilityCallback)

    companion object {
        @JvmStatic
        fun createInstance(context: Context): UwbManager = RadiolessUwbManager
    }
}

interface UwbAvailabilityCallback {
    fun onUwbStateChanged(isAvailable: Boolean, reason: Int)
}

private object RadiolessUwbManager : UwbManager {
    override suspend fun isAvailable(): Boolean = false

    override suspend fun controllerSessionScope(): UwbControllerSessionScope = unavailable()

    override suspend fun controleeSessionScope(): UwbControleeSessionScope = unavailable()

    override fun setUwbAvailabilityCallback(executor: Executor, observer: UwbAvailabilityCallback) {
        // The state never changes on a device without a radio.
    }

    private fun unavailable(): Nothing = throw IllegalStateException("UWB is not available on this device")
}
