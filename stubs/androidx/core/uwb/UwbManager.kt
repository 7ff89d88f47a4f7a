// Stand-in for androidx.core.uwb (not served by the registry; the UWB radio is a device): only the
// members the app calls. A phone has a UWB radio when the system property `uwb.position` names a
// file holding its position, "x y z [heading]" in metres and degrees (heading clockwise from +y);
// without it the radio is unavailable. Ranging runs between app processes on this machine over
// loopback (see UwbSessionScopes.kt), and each reading is computed from the two phones' positions,
// read again from their files at every reading.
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
        fun createInstance(context: Context): UwbManager = LoopbackUwbManager
    }
}

interface UwbAvailabilityCallback {
    fun onUwbStateChanged(isAvailable: Boolean, reason: Int)
}

private object LoopbackUwbManager : UwbManager {
    override suspend fun isAvailable(): Boolean = LoopbackRadio.positionFile() != null

    override suspend fun controllerSessionScope(): UwbControllerSessionScope = LoopbackControllerScope(checkRadio())

    override suspend fun controleeSessionScope(): UwbControleeSessionScope = LoopbackControleeScope(checkRadio())

    override fun setUwbAvailabilityCallback(executor: Executor, observer: UwbAvailabilityCallback) {
        // The setting is fixed for the life of the process, so the state never changes.
    }

    private fun checkRadio(): RangingCapabilities {
        check(LoopbackRadio.positionFile() != null) { "UWB is not available on this device" }
        return LoopbackRadio.capabilities
    }
}
