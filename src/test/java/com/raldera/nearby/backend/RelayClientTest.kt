/*
 * Runs RelayClient against a RelayServer on loopback; startTrustedRelay puts the server's
 * certificate in the JVM trust store. Each test makes phones with their own device identity.
 * Before it acts, a phone puts its saved key back under the shared alias, because every newDevice
 * call deletes that entry. The tests cover uploading an envelope and a blob under the recipient's
 * permit, repeated uploads, mailbox paging and custody deletion, refusal without an active permit,
 * and request-bound proofs with a fresh sign-in after the server restarts.
 */
package com.raldera.nearby.backend

import com.raldera.nearby.relayserver.RelayServer
import com.raldera.nearby.relayserver.RelayTls
import java.io.File
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** RelayClient against the relay server stand-in on loopback, trusted as a deployed server would be. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RelayClientTest {
    private var server = startTrustedRelay()
    private val alice = Phone("alice")
    private val bob = Phone("bob")

    @After
    fun stopRelay() = server.close()

    @Test
    fun anEnvelopeAndItsBlobGoThroughTheMailboxAndCustodyDeletesThem() {
        // Bob, the recipient, issues the permit with his own identity, naming Alice as the sender
        // it allows.
        val permit = bob.act { RelayPermitCodec(bob.device.identity).issue(alice.id, RelayPermitScope.FRIEND) }
        val id = UUID.randomUUID().toString()
        // A 300,000-byte blob. Its SHA-256 hex must come back from downloadBlob and is named again
        // in the custody item.
        val blob = File.createTempFile("relay-blob", ".gcm").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val blobHash = sha256(blob.readBytes())
        val sent = alice.act {
            val encoded = alice.device.codec.create(
                PacketType.Message, bob.id, JSONObject().put("messageId", id).put("text", "over the relay"), id,
                recipientEncryptionPublicKey = bob.device.identity.profile.encryptionPublicKey,
            )
            putPermit(permit)
            val first = uploadEnvelope(bob.id, encoded.envelope, encoded.bytes, alice.device.identity.profile.publicKey, permit)
            val again = uploadEnvelope(bob.id, encoded.envelope, encoded.bytes, alice.device.identity.profile.publicKey, permit)
            // Uploading the same bytes a second time must report a duplicate with the first call's
            // server sequence.
            assertEquals(RelayUploadResult(true, first.serverSequence), again)
            uploadBlob(bob.id, alice.id, id, blob, blobHash)
            encoded.bytes
        }

        bob.act {
            val page = mailbox(after = null, waitSeconds = 5)
            // single() requires exactly one envelope, so the repeated upload did not queue a
            // second copy.
            val entry = page.envelopes.single()
            val envelope = bob.device.codec.decode(entry.wireEnvelope)
            // Each mailbox entry carries the origin public key, and Bob checks the signature with
            // that key before he opens the body.
            assertTrue(bob.device.codec.verify(envelope, entry.originPublicKey))
            assertEquals("over the relay", bob.device.codec.body(envelope).getString("text"))
            val downloaded = File.createTempFile("relay-download", ".gcm")
            assertEquals(blobHash, downloadBlob(alice.id, id, downloaded))
            // A custody item names the sender, the message id, the SHA-256 of the sent wire bytes
            // and the blob hash. Acknowledging it must count one item and leave the mailbox empty.
            assertEquals(1, acknowledgeCustody(listOf(RelayCustodyItem(alice.id, id, sha256(sent), blobHash))))
            assertTrue(mailbox(after = null, waitSeconds = 0).envelopes.isEmpty())
            // The cursor is the last entry's server sequence as text, to pass as after on the next
            // call.
            assertEquals(entry.serverSequence.toString(), page.nextCursor)
        }
    }

    @Test
    fun aSenderWithoutAnActivePermitIsRefused() {
        // Carol presents the permit Bob issued to Alice, and the relay must refuse her with 403.
        val carol = Phone("carol")
        val permit = bob.act { RelayPermitCodec(bob.device.identity).issue(alice.id, RelayPermitScope.FRIEND) }
        alice.act { putPermit(permit) }
        assertEquals(403, refusal { carol.act { upload(carol, permit) } })
        alice.act { upload(alice, permit) }

        // After Bob revokes the permit, the same permit that just worked must be refused.
        bob.act { revokePermit(RelayPermitCodec(bob.device.identity).revoke(permit)) }
        assertEquals(403, refusal { alice.act { upload(alice, permit) } })
    }

    @Test
    fun proofsAreBoundToTheirRequestAndALostSessionSignsInAgain() {
        // Headers made for GET /v1/mailbox are sent again by a plain OkHttp client, outside
        // RelayClient.
        val headers = alice.act { protectedHeaders("GET", "/v1/mailbox") }
        val http = OkHttpClient()
        val id = alice.id
        fun get(path: String) = http.newCall(
            Request.Builder().url(server.publicBaseUrl + path).headers(headers).build(),
        ).execute().use { it.code }
        // A different path gets 401, so the proof only works for the path it was made for.
        assertEquals(401, get("/v1/mailbox/blobs/$id/$id"))
        // The first use succeeds and the same headers then get 401, so a proof works once.
        assertEquals(200, get("/v1/mailbox"))
        assertEquals(401, get("/v1/mailbox"))

        // A relay restarted on the same origin knows no token: the client signs in again.
        val port = URI(server.publicBaseUrl).port
        server.close()
        // The same port keeps publicBaseUrl unchanged, so Alice's existing client reaches the new
        // server. The new server knows none of her tokens, and the mailbox call must still
        // succeed.
        server = RelayServer(port, server.tls).start()
        assertTrue(alice.act { mailbox(after = null, waitSeconds = 0) }.envelopes.isEmpty())
    }

    private suspend fun RelayClient.upload(sender: Phone, permit: RelayPermit) {
        val id = UUID.randomUUID().toString()
        val encoded = sender.device.codec.create(
            PacketType.Message, bob.id, JSONObject().put("messageId", id).put("text", "hi"), id,
            recipientEncryptionPublicKey = bob.device.identity.profile.encryptionPublicKey,
        )
        assertFalse(uploadEnvelope(bob.id, encoded.envelope, encoded.bytes, sender.device.identity.profile.publicKey, permit).duplicate)
    }

    /**
     * Returns the status code of the RelayHttpException the block throws. If nothing is thrown,
     * fail raises an AssertionError that is not caught here, so the null is never returned.
     */
    private fun refusal(block: () -> Unit): Int? = try {
        block()
        fail("The relay accepted the upload")
        null
    } catch (error: RelayHttpException) {
        error.statusCode
    }

    /** One phone of the test; the identity key alias is shared, so each phone puts its key back before it acts. */
    private inner class Phone(name: String) {
        val device = newDevice(name)
        val id = device.identity.profile.deviceId
        /**
         * Saves the key and certificate right after this phone's newDevice created them, before a
         * later Phone's newDevice deletes the entry.
         */
        private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        private val key = store.getKey(IDENTITY_ALIAS, null) as PrivateKey
        private val certificate: Certificate = store.getCertificate(IDENTITY_ALIAS)
        /**
         * Lazy, so the client is first built inside act, after this phone's key has been restored.
         */
        private val client by lazy { RelayClient(device.identity, server.publicBaseUrl) }

        fun <T> act(block: suspend RelayClient.() -> T): T {
            // Puts this phone's key back under the shared alias on every call, so whatever signs
            // inside block signs as this phone.
            store.setKeyEntry(IDENTITY_ALIAS, key, null, arrayOf(certificate))
            return runBlocking { client.block() }
        }
    }

    private companion object {
        const val IDENTITY_ALIAS = "offgrid_identity_v1"

        /**
         * Lowercase hex with two digits per byte; a SHA-256 gives 64 characters.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** Starts the relay stand-in; the host side trusts its certificate, as a device trusts a deployed server. */
internal fun startTrustedRelay(): RelayServer = RelayServer().start().also { server ->
    val store = File.createTempFile("relay-trust", ".p12").also(server.tls::writeTrustStore)
    // Points the JVM-wide javax.net.ssl trust store properties at the PKCS12 file that
    // writeTrustStore wrote. relayTrustProperties reads these properties back so they can be
    // passed to a child JVM.
    System.setProperty("javax.net.ssl.trustStore", store.path)
    System.setProperty("javax.net.ssl.trustStorePassword", RelayTls.TRUST_STORE_PASSWORD)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
}

/** The trust store properties startTrustedRelay set, for a phone process ("name=value"). */
internal fun relayTrustProperties(): Array<String> = listOf("trustStore", "trustStorePassword", "trustStoreType")
    .map { "javax.net.ssl.$it=${System.getProperty("javax.net.ssl.$it")}" }.toTypedArray()
