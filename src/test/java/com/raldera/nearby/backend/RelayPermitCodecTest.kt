/*
 * Checks RelayPermitCodec with permits Alice issues for Bob. A FRIEND permit must survive encode
 * and decode and carry 9 MiB envelopes and 2000 messages a day; an ENCOUNTER_SILENT permit carries
 * 12 KiB and 3. Raising a quota or moving expiresAt on a signed permit must be refused. So must
 * checking a permit one day, 86,400,000 ms, after it expires.
 */
package com.raldera.nearby.backend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RelayPermitCodecTest {
    private val bob = newDevice("bob")
    private val alice = newDevice("alice")
    private val codec = RelayPermitCodec(alice.identity)

    @Test
    fun aSignedPermitSurvivesItsJsonAndCarriesItsScopeQuotas() {
        val friend = codec.issue(bob.identity.profile.deviceId, RelayPermitScope.FRIEND)
        val decoded = codec.decode(codec.encode(friend))
        // Passes an explicit at time here; the later calls use requireValid's default.
        codec.requireValid(decoded, at = System.currentTimeMillis())
        assertEquals(9 * 1024 * 1024, decoded.maxEnvelopeBytes)
        assertEquals(2000, decoded.maxMessagesPerDay)

        val silent = codec.issue(bob.identity.profile.deviceId, RelayPermitScope.ENCOUNTER_SILENT)
        assertEquals(12 * 1024, silent.maxEnvelopeBytes)
        assertEquals(3, silent.maxMessagesPerDay)
        // A revoked permit must itself pass requireValid.
        codec.requireValid(codec.revoke(silent))
    }

    @Test
    fun raisedQuotasForgedFieldsAndExpiredPermitsAreRefused() {
        val permit = codec.issue(bob.identity.profile.deviceId, RelayPermitScope.ENCOUNTER_SILENT)
        assertThrows(IllegalArgumentException::class.java) { codec.requireValid(permit.copy(maxMessagesPerDay = 2000)) }
        assertThrows(IllegalArgumentException::class.java) { codec.requireValid(permit.copy(expiresAt = permit.expiresAt - 1)) }
        assertThrows(IllegalArgumentException::class.java) { codec.requireValid(permit, at = permit.expiresAt + 86_400_000L) }
    }
}
