package com.raldera.nearby.backend

import android.content.Context
import android.content.ContextWrapper
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A plain JVM test: Tink's registry is fresh here, as in an app process that has not yet read its
 * own keyset.
 */
class E2eeManagerTest {
    @Test
    fun aPeerKeyIsValidAndTakesAMessageBeforeThisDevicesOwnKeyIsRead() {
        val context = object : ContextWrapper(null) {
            override fun getApplicationContext(): Context = this
        }
        val e2ee = E2eeManager(context)
        assertTrue(e2ee.isValidPublicKey(PEER_KEY))
        assertTrue(e2ee.encrypt(PEER_KEY, "hello".toByteArray(), byteArrayOf()).isNotEmpty())
    }

    private companion object {
        /** An HPKE public keyset (E2eeManager.SUITE) that Tink made on another run. */
        const val PEER_KEY = "CKGP8JgCEnAKZAo0dHlwZS5nb29nbGVhcGlzLmNvbS9nb29nbGUuY3J5cHRvLnRpbmsuSHBrZVB1YmxpY0tleRIq" +
            "EgYIARABGAIaIGLNHQ1Lk1K_ZoovhOHStj3O-3dpRR47ut864vDS0s0ZGAMQARihj_CYAiAD"
    }
}
