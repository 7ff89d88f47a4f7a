/*
 * Checks a RelayBlobCrypto round trip. A key descriptor stored for message-1 is added to a photo
 * body and read back from that body's JSON text. The file is encrypted with the stored key and
 * decrypted with the received descriptor. Decryption must throw when the recipient id differs, and
 * remove must drop the stored key.
 */
package com.raldera.nearby.backend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RelayBlobCryptoTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val crypto = RelayBlobCrypto(context)

    @Test
    fun aBlobOpensOnlyForItsEnvelopeSenderAndRecipient() {
        val photo = File(context.filesDir, "photo").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val body = JSONObject().also { crypto.addDescriptor(it, crypto.createAndStore("message-1")) }
        val received = requireNotNull(crypto.descriptorFromPhotoBody(JSONObject(body.toString())))
        // The message id, sender and recipient passed here are passed again to decrypt. The
        // decrypt that names mallory instead of bob must throw, so these ids count when the blob
        // is opened.
        val sealed = crypto.encrypt(photo, "message-1", "alice", "bob", requireNotNull(crypto.stored("message-1")))

        val opened = File(context.cacheDir, "opened")
        crypto.decrypt(sealed.file, opened, "message-1", "alice", "bob", received)
        assertArrayEquals(photo.readBytes(), opened.readBytes())
        assertThrows(Exception::class.java) {
            crypto.decrypt(sealed.file, File(context.cacheDir, "other"), "message-1", "alice", "mallory", received)
        }

        crypto.discardTemporary(sealed.file)
        crypto.remove("message-1")
        assertNull(crypto.stored("message-1"))
    }
}
