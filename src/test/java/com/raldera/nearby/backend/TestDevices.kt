package com.raldera.nearby.backend

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import standin.keystore.AndroidKeyStoreStandIn

/** One device's state inside the test process: its preferences carry their own prefix. */
internal class DeviceContext(base: Context, private val prefix: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        baseContext.getSharedPreferences(prefix + name, mode)
}

internal class TestDevice(val identity: IdentityManager, val codec: ProtocolCodec)

/**
 * A fresh device with a new identity key. The key alias is shared, so only the device made last
 * can still sign.
 */
internal fun newDevice(name: String): TestDevice {
    AndroidKeyStoreStandIn.install()
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("offgrid_identity_v1")
    val context = DeviceContext(ApplicationProvider.getApplicationContext(), "$name:")
    val e2ee = E2eeManager(context)
    val identity = IdentityManager(context, e2ee)
    return TestDevice(identity, ProtocolCodec(identity, e2ee))
}
