/*
 * Turns a picked image into a bounded, hashed attachment file, and checks photos received from
 * peers before keeping them. Outgoing images are probed for size, decoded at a power-of-two
 * sample, scaled to the side and pixel limits, and re-encoded, shrinking until the file fits.
 * Incoming bytes go to a .part file from createIncomingTemp. verifyIncoming checks that file
 * against the announced PhotoSpec, and commitIncoming then moves it under photos/. discard and
 * cleanupOrphans delete only inside these two folders.
 */
package com.raldera.nearby.backend

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Conversation photos live under photos/; files being received wait in the cache's photo_incoming
 * folder until they are verified and committed. Outgoing photos are re-encoded as WebP (JPEG where
 * the encoder refuses) within the protocol's bounds: 8 MiB, 4096 px a side and 16 Mpx.
 */
class PhotoProcessor(context: Context) {
    private val appContext = context.applicationContext
    private val root = File(appContext.filesDir, "photos")
    private val temporary = File(appContext.cacheDir, "photo_incoming")

    init {
        root.mkdirs()
        temporary.mkdirs()
    }

    fun prepareOutgoing(uri: Uri, messageId: String): PhotoAttachment {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode: no pixels are allocated and only outWidth and outHeight are filled.
        // Both stay non-positive when the stream is not an image.
        open(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw PhotoProcessingException("Not an image")
        var sample = 1
        // Halves the decode until each side is at most twice MAX_SIDE. For example, 10000×7000
        // stops at sample 2, giving about 5000×3500, and the exact scale below then brings that to
        // the limit.
        while (bounds.outWidth / sample > MAX_SIDE * 2 || bounds.outHeight / sample > MAX_SIDE * 2) sample *= 2
        val decoded = open(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw PhotoProcessingException("The image could not be decoded")
        // Exact factor that meets every bound. For 5000×3500, 4096/5000 ≈ 0.819 is smaller than
        // √(16,000,000/17,500,000) ≈ 0.956, so the target is 4096×2867. Small images keep 1.0.
        var scale = minOf(
            1.0,
            MAX_SIDE.toDouble() / maxOf(decoded.width, decoded.height),
            Math.sqrt(MAX_PIXELS.toDouble() / (decoded.width.toLong() * decoded.height)),
        )
        // Hashing the message id gives a fixed-length name with no path characters, and a retry
        // for the same message overwrites its earlier output.
        val output = File(root, "${safeStem("outgoing:$messageId")}.photo")
        try {
            // Up to six encodes, each at 0.7 of the previous scale, so the last try is about 0.17
            // of the first size per side.
            for (attempt in 0 until 6) {
                val width = (decoded.width * scale).toInt().coerceAtLeast(1)
                val height = (decoded.height * scale).toInt().coerceAtLeast(1)
                val bitmap = if (width == decoded.width && height == decoded.height) {
                    decoded
                } else {
                    Bitmap.createScaledBitmap(decoded, width, height, true)
                }
                val mimeType = try {
                    encode(bitmap, output)
                } finally {
                    // Only a scaled copy is recycled here; the decoded original is reused across
                    // attempts and freed in the outer finally.
                    if (bitmap !== decoded) bitmap.recycle()
                }
                if (output.length() in 1..MAX_BYTES) {
                    return PhotoAttachment(messageId, output.absolutePath, mimeType, output.length(), sha256(output), width, height)
                }
                scale *= 0.7
            }
            throw PhotoProcessingException("The photo is too large")
        } catch (error: Exception) {
            output.delete()
            throw error as? PhotoProcessingException ?: PhotoProcessingException("The photo could not be prepared", error)
        } finally {
            decoded.recycle()
        }
    }

    /**
     * True only for a file of exactly the announced size and sha256 that decodes as an image of
     * the announced type and dimensions, within the protocol's bounds.
     */
    fun verifyIncoming(file: File, spec: PhotoSpec): Boolean = runCatching {
        // runCatching is inline, so this return leaves verifyIncoming itself. Any exception from
        // reading or decoding becomes false.
        if (!file.isFile || file.length() != spec.byteSize || spec.byteSize !in 1..MAX_BYTES) return false
        if (spec.mimeType !in MIME_TYPES || spec.width !in 1..MAX_SIDE || spec.height !in 1..MAX_SIDE) return false
        if (spec.width.toLong() * spec.height > MAX_PIXELS) return false
        if (sha256(file) != spec.sha256) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        // A missing decoder MIME type is accepted; only a reported type that differs rejects the
        // file.
        bounds.outWidth == spec.width && bounds.outHeight == spec.height &&
            (bounds.outMimeType == null || bounds.outMimeType == spec.mimeType)
    }.getOrDefault(false)

    fun createIncomingTemp(messageId: String): File {
        temporary.mkdirs()
        // The prefix is the first 16 hex characters of the message id's hash. createTempFile
        // appends a unique part, so two receives of one message get separate files.
        return File.createTempFile("${safeStem(messageId).take(16)}-", ".part", temporary)
    }

    /**
     * Moves a verified file into conversation storage under a name derived from key; the same key
     * always gives the same file, so a recommit replaces the earlier copy.
     */
    fun commitIncoming(file: File, key: String): File {
        require(file.isFile && file.length() in 1..MAX_BYTES) { "Nothing to commit" }
        root.mkdirs()
        val output = File(root, "${safeStem(key)}.photo")
        if (output.exists() && !output.delete()) throw PhotoProcessingException("Could not replace a stored photo")
        // renameTo can fail, for instance across file systems; then the bytes are copied and the
        // source removed.
        if (!file.renameTo(output)) {
            file.copyTo(output, overwrite = true)
            file.delete()
        }
        return output
    }

    fun discard(file: File) {
        // Containment is judged on canonical paths and whole path elements. A sibling folder such
        // as photos2, or a path that leaves through .. or a link, does not count as inside.
        if (file.isWithin(root) || file.isWithin(temporary)) file.delete()
    }

    /** Removes stored photos that no row references, and every leftover temporary file. */
    fun cleanupOrphans(referencedPaths: Set<String>) {
        // Paths that cannot be canonicalized are dropped from the referenced set. A stored file
        // whose own canonical path fails compares as null and is deleted.
        val referenced = referencedPaths.mapNotNull { runCatching { File(it).canonicalPath }.getOrNull() }.toSet()
        root.listFiles()?.forEach { file ->
            if (file.isFile && runCatching { file.canonicalPath }.getOrNull() !in referenced) file.delete()
        }
        temporary.listFiles()?.forEach { it.delete() }
    }

    /**
     * Example: with 40 MiB usable, an 8 MiB photo leaves 32 MiB and is accepted. Zero bytes, or
     * more than 8 MiB, is refused outright.
     */
    fun hasCapacityFor(bytes: Long): Boolean =
        bytes in 1..MAX_BYTES && root.usableSpace - bytes >= MIN_FREE_BYTES

    fun diagnosticStorage(): DiagnosticPhotoStorage {
        val stored = root.listFiles()?.filter(File::isFile).orEmpty()
        val pending = temporary.listFiles()?.filter(File::isFile).orEmpty()
        return DiagnosticPhotoStorage(
            conversationFiles = stored.size,
            conversationBytes = stored.sumOf(File::length),
            temporaryFiles = pending.size,
            temporaryBytes = pending.sumOf(File::length),
        )
    }

    private fun open(uri: Uri) = appContext.contentResolver.openInputStream(uri)
        ?: throw PhotoProcessingException("The photo could not be opened")

    private fun encode(bitmap: Bitmap, output: File): String {
        // Tries WebP first, then JPEG. Each FileOutputStream truncates the file, so JPEG output
        // never follows stale WebP bytes.
        @Suppress("DEPRECATION")
        val formats = listOf(Bitmap.CompressFormat.WEBP to "image/webp", Bitmap.CompressFormat.JPEG to "image/jpeg")
        for ((format, mimeType) in formats) {
            val written = FileOutputStream(output).use { bitmap.compress(format, QUALITY, it) }
            if (written && output.length() > 0) return mimeType
        }
        throw PhotoProcessingException("The photo could not be encoded")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun safeStem(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun File.isWithin(directory: File): Boolean = runCatching {
        canonicalFile.toPath().startsWith(directory.canonicalFile.toPath())
    }.getOrDefault(false)

    private companion object {
        const val MAX_BYTES = 8L * 1024 * 1024
        const val MAX_SIDE = 4096
        const val MAX_PIXELS = 16_000_000L
        const val MIN_FREE_BYTES = 32L * 1024 * 1024
        const val QUALITY = 85
        val MIME_TYPES = setOf("image/webp", "image/jpeg")
    }
}
