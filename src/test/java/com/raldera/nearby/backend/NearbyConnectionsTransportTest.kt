/*
 * Checks how Alice's phone, booted through PhoneHarness, treats a bare ConnectionsClient on a
 * second radio in the same air directory. setUp finds Alice's advertisement and keeps her endpoint
 * id and info bytes. connect() then requests a link with hand-built endpoint info, accepts it and
 * waits for the result. The tests read the info layout, check which infos are refused, and send
 * HELLOs bound to a wrong or the right auth token. The drop reason comes from Alice's diagnostics,
 * keyed by the stranger's device id.
 */
package com.raldera.nearby.backend

import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionOptions
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.raldera.nearby.OffgridApplication
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The transport's rules, met by a bare Nearby endpoint ("the stranger") that speaks only what the
 * stand-in carries: endpoint info, connection requests, auth tokens, bytes.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NearbyConnectionsTransportTest {
    /**
     * Gives each test a fresh air directory, so radios from one test never meet another test's
     * radios.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var app: OffgridApplication
    private lateinit var stranger: ConnectionsClient
    private lateinit var aliceEndpoint: String
    private var aliceInfo: ByteArray? = null
    /**
     * The 32-byte device id the stranger puts in every endpoint info; lastFailure finds Alice's
     * record of the stranger by its base64url form.
     */
    private val strangerId = ByteArray(32) { (it * 7 + 1).toByte() }

    @Before
    fun setUp() {
        val air = folder.newFolder("air")
        app = PhoneHarness.boot(air, "A", "Alice")
        // Radio "S" shares Alice's air directory, which is what lets it discover her
        // advertisement.
        stranger = ConnectionsClient(app, air, "S")
        stranger.startDiscovery(app.packageName, object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                aliceEndpoint = endpointId
                aliceInfo = info.endpointInfo
            }

            override fun onEndpointLost(endpointId: String) = Unit
        }, DiscoveryOptions.Builder().build())
        // Every test needs aliceEndpoint, so setUp blocks here until Alice's info has been seen,
        // failing after 60 s.
        PhoneHarness.await("Alice advertising") { aliceInfo != null }
    }

    @After
    fun tearDown() = stranger.shutdown()

    @Test
    fun endpointInfoCarriesTheDeviceIdAndNameAndIsDecodedFromPeers() {
        // Layout: "OG", version 1, the 32 id bytes at 3..34, a length byte at 35 and the name from
        // 36; for "Alice" the length is 5 and the array is 41 bytes.
        val info = checkNotNull(aliceInfo)
        assertEquals("OG", String(info, 0, 2))
        assertEquals(1, info[2].toInt())
        assertArrayEquals(IdentityManager.decodeBase64Url(app.identityManager.profile.deviceId), info.copyOfRange(3, 35))
        assertEquals(5, info[35].toInt())
        assertEquals("Alice", String(info, 36, info.size - 36))

        // Info built by endpointInfo in the same layout is accepted.
        assertEquals(ConnectionsStatusCodes.STATUS_OK, connect(endpointInfo("Stranger")).result)
    }

    @Test
    fun malformedEndpointInfoIsRefused() {
        // A wrong first byte, or a name of length 0, is rejected at connection time rather than
        // accepted.
        assertEquals(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED, connect(endpointInfo("Stranger", magic = 'X')).result)
        assertEquals(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED, connect(endpointInfo("")).result)
    }

    @Test
    fun aHelloBoundToAnotherAuthTokenIsRefused() {
        val link = connect(endpointInfo("Stranger"))
        PhoneHarness.await("Alice's hello") { link.received.isNotEmpty() }
        // Adds one to each token byte, wrapping at the byte range, so no byte matches the link's
        // token.
        val otherToken = link.token.map { (it + 1).toByte() }.toByteArray()
        // The HELLO comes from Alice's own codec, so only the token it is bound to differs from
        // one she would accept.
        stranger.sendPayload(aliceEndpoint, Payload.fromBytes(app.protocolCodec.createHello(null, otherToken).bytes))
        PhoneHarness.await("the link dropped") { link.disconnected }
        assertEquals("invalid HELLO signature", lastFailure())
    }

    @Test
    fun aHelloBoundToThisLinksTokenPassesTheTokenCheck() {
        val link = connect(endpointInfo("Stranger"))
        PhoneHarness.await("Alice's hello") { link.received.isNotEmpty() }
        stranger.sendPayload(aliceEndpoint, Payload.fromBytes(app.protocolCodec.createHello(null, link.token).bytes))
        PhoneHarness.await("the link dropped") { link.disconnected }
        // The stranger can only sign as Alice here, so the link still drops, past the token check.
        assertEquals("advertised identity changed", lastFailure())
    }

    /**
     * Null when Alice holds no record for the stranger's id.
     */
    private fun lastFailure(): String? =
        app.diagnostics.radio.value.peers[IdentityManager.encodeBase64Url(strangerId)]?.lastDisconnectReason

    /**
     * "Stranger" gives 2 + 1 + 32 + 1 + 8 = 44 bytes; the length byte counts characters, which
     * equals the byte count for ASCII names.
     */
    private fun endpointInfo(name: String, magic: Char = 'O'): ByteArray =
        byteArrayOf(magic.code.toByte(), 'G'.code.toByte(), 1) + strangerId +
            byteArrayOf(name.length.toByte()) + name.toByteArray()

    /**
     * Written from the Nearby callbacks and polled by the tests through PhoneHarness.await.
     */
    private class Link {
        var token = ByteArray(0)
        var result: Int? = null
        var disconnected = false
        val received = mutableListOf<ByteArray>()
    }

    /**
     * Returns once a result code arrives, whether OK or rejected; payloads Alice sends afterwards
     * keep landing in received.
     */
    private fun connect(info: ByteArray): Link {
        val link = Link()
        val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                payload.asBytes()?.let { link.received += it }
            }

            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
        }
        stranger.requestConnection(info, aliceEndpoint, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
                // The token is saved before acceptance, so the tests can bind a HELLO to it or to
                // a changed copy.
                link.token = connectionInfo.rawAuthenticationToken
                stranger.acceptConnection(endpointId, payloads)
            }

            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
                link.result = resolution.status.statusCode
            }

            override fun onDisconnected(endpointId: String) {
                link.disconnected = true
            }
        }, ConnectionOptions.Builder().build())
        PhoneHarness.await("the connection result") { link.result != null }
        return link
    }
}
