/*
 * Runs two OffgridRepository instances, Alice's and Bob's, in one process, each with its own
 * database and a name-prefixed DeviceContext. Alice discovers Bob with his keys, sends a message
 * and then photos. The test takes the encoded packets from her outbox and hands them straight to
 * Bob's repository. It checks end-to-end encryption, the first-contact knock, duplicate detection
 * and photo storage. It also checks that a block stops a photo even before the block's store write
 * has run.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OffgridRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val bob = newDevice("bob")
    private val alice = newDevice("alice")
    private val diagnostics = DiagnosticsManager(context)

    /**
     * ioScope defaults to the IO dispatcher; Bob's repository is given a single-thread scope so
     * the test can hold its queued work back.
     */
    private fun repository(
        device: TestDevice,
        name: String,
        ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    ): OffgridRepository {
        val deviceContext = DeviceContext(context, "$name:")
        return OffgridRepository(
            OffgridStore(context, "$name.db"), device.identity, device.codec,
            PhotoProcessor(context), diagnostics, RelayBlobCrypto(deviceContext), ioScope,
        )
    }

    @Test
    fun aMessageAndAPhotoReachAnotherRepositoryEncrypted() = runBlocking {
        val sender = repository(alice, "alice")
        // Bob's work runs on one thread, so a block's queued store write waits behind the caller.
        val bobThread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val receiver = repository(bob, "bob", CoroutineScope(SupervisorJob() + bobThread))
        val bobProfile = bob.identity.profile
        sender.discoverPeer(Peer(bobProfile.deviceId, "Bob", bobProfile.publicKey, bobProfile.encryptionPublicKey, capabilities = bobProfile.capabilities))
        // Waits for the discovery to be applied before sending, so the message goes to a known
        // peer with Bob's encryption key.
        sender.refreshAndAwait()

        val messageId = sender.sendMessage(bobProfile.deviceId, "hello Bob")
        sender.refreshAndAwait()
        // Decoded with Bob's codec, because only Bob can read a packet encrypted to him.
        val message = bob.codec.decode(sender.pendingOutbox().single { it.id == messageId }.packet)
        assertTrue(bob.codec.isEndToEndEncrypted(message))
        val first = receiver.receive(message)
        // Alice is not yet Bob's friend, so her first message gives a knock.
        assertEquals(IncomingNotification.Knock, first.notification)
        // The same envelope a second time is reported as a duplicate.
        assertTrue(receiver.receive(message).duplicate)

        val picture = File(context.cacheDir, "picture.png")
        // A 300 by 200 solid green PNG written to the cache, used as the gallery picture.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            picture.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Bob gets his own copy of Alice's attachment file, so storing it on his side never
        // touches hers.
        suspend fun sentPhoto(copyName: String): Pair<WireEnvelope, File> {
            val photoId = requireNotNull(sender.sendPhoto(bobProfile.deviceId, Uri.fromFile(picture)))
            val photo = bob.codec.decode(sender.pendingOutbox().single { it.id == photoId }.packet)
            val copy = File(context.cacheDir, copyName).also { File(requireNotNull(sender.photoAttachment(photoId)).localPath).copyTo(it) }
            return photo to copy
        }
        val (photo, copy) = sentPhoto("received")
        val spec = bob.codec.photoSpec(photo)
        assertNotNull(RelayBlobCrypto(context).descriptorFromPhotoBody(bob.codec.body(photo)))
        assertTrue(receiver.receivePhoto(photo, spec, copy).storedPhoto)
        // The stored photo is checked against its spec with Alice as sender.
        assertTrue(receiver.verifyStoredPhoto(spec, alice.identity.profile.deviceId))

        // A photo that arrives from Alice just after Bob blocks her, before the block's write.
        val (next, nextCopy) = sentPhoto("next")
        // Running here on Bob's only thread, the block's queued write cannot run until this block
        // returns, so the refusal has to come before it.
        withContext(bobThread) {
            receiver.blockPeer(alice.identity.profile.deviceId)
            assertFalse(receiver.receivePhoto(next, bob.codec.photoSpec(next), nextCopy).storedPhoto)
        }
        bobThread.close()
    }
}
