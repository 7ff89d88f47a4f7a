/*
 * Checks PhotoProcessor end to end on one 4800 by 3600 PNG. prepareOutgoing must scale it within
 * the bounds and keep its 4:3 shape. verifyIncoming must accept a byte copy only when checked
 * against the matching spec. cleanupOrphans must delete every conversation file that is not in the
 * set it is given.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap creation, PNG compression and decoding do real pixel work
 * under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoProcessorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val processor = PhotoProcessor(context)

    @Test
    fun anOversizedPictureIsBoundedAndOnlyAnExactCopyVerifies() {
        val source = File(context.cacheDir, "large.png")
        // 4800 by 3600 is over the 4096 edge bound, and its 17,280,000 pixels are over the
        // 16,000,000 bound, so the output must come out scaled down.
        Bitmap.createBitmap(4800, 3600, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(30, 120, 200))
            source.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
            recycle()
        }

        val photo = processor.prepareOutgoing(Uri.fromFile(source), "message-1")
        assertTrue(photo.width <= 4096 && photo.height <= 4096)
        assertTrue(photo.width.toLong() * photo.height <= 16_000_000L)
        // The source ratio 4800/3600 = 1.333 must survive scaling to within 0.01.
        assertEquals(4f / 3f, photo.width.toFloat() / photo.height, 0.01f)
        assertTrue(photo.byteSize in 1..8L * 1024 * 1024)
        val spec = PhotoSpec(photo.messageId, photo.mimeType, photo.byteSize, photo.sha256, photo.width, photo.height)

        val incoming = processor.createIncomingTemp("message-1")
        File(photo.localPath).copyTo(incoming, overwrite = true)
        assertTrue(processor.verifyIncoming(incoming, spec))
        // A wrong hash must fail verification, and so must a width one pixel off, so both the
        // digest and the dimensions are checked.
        assertFalse(processor.verifyIncoming(incoming, spec.copy(sha256 = "0".repeat(64))))
        assertFalse(processor.verifyIncoming(incoming, spec.copy(width = spec.width - 1)))
        val stored = processor.commitIncoming(incoming, "alice:message-1")
        // Two conversation files are expected here: the prepared outgoing photo and the committed
        // incoming one.
        assertEquals(2, processor.diagnosticStorage().conversationFiles)

        // Only stored is listed to keep, so the prepared outgoing file counts as an orphan and
        // must be deleted.
        processor.cleanupOrphans(setOf(stored.absolutePath))
        assertFalse(File(photo.localPath).exists())
        assertTrue(stored.exists())
    }
}
