/*
 * Keeps received mesh photos as files in an app-private cache folder, capped at 8 MiB per file and
 * 64 MiB in total. commitVerified copies a source into a partial file, checks its length, then
 * renames it to a name hashed from the packet key. hasCapacityFor and diagnosticStorage sum
 * current file sizes, while discard and cleanupOrphans delete files.
 */
package com.raldera.nearby.backend

import android.content.Context
import java.io.File
import java.security.MessageDigest

class MeshFileStore(context: Context) {
    private val root = File(context.applicationContext.filesDir, "mesh_photos")
    private val cache = File(root, "cache")

    init {
        cache.mkdirs()
    }

    fun commitVerified(source: File, key: MeshPacketKey): File {
        // Throws IllegalArgumentException unless the source is a regular file of 1 byte up to
        // MAX_FILE_BYTES.
        require(source.isFile && source.length() in 1..MAX_FILE_BYTES)
        require(hasCapacityFor(source.length())) { "Mesh photo cache is full" }
        cache.mkdirs()
        // Hashing the key keeps ids out of the file name, and the same key always yields the same
        // names, so a repeat commit replaces the earlier file.
        val output = File(cache, "${safeStem(key)}.webp")
        val partial = File(cache, "${safeStem(key)}.partial")
        // Copy into a partial file first and rename it once it is fully synced.
        source.inputStream().buffered().use { input ->
            partial.outputStream().use { stream ->
                val buffered = stream.buffered()
                input.copyTo(buffered, COPY_BUFFER_BYTES)
                buffered.flush()
                stream.fd.sync()
            }
        }
        require(partial.length() == source.length()) { "Mesh photo copy was truncated" }
        // File.renameTo may fail when the target exists, so the old file is removed first.
        if (output.exists() && !output.delete()) {
            partial.delete()
            error("Could not replace cached mesh photo")
        }
        if (!partial.renameTo(output)) {
            partial.delete()
            throw IllegalArgumentException("Could not commit cached mesh photo")
        }
        return output
    }

    fun hasCapacityFor(additionalBytes: Long): Boolean {
        if (additionalBytes !in 0..MAX_FILE_BYTES) return false
        val current = cache.listFiles()
            ?.filter { it.isFile }
            ?.sumOf { it.length() }
            ?: 0L
        // Subtracting avoids overflow: with 60 MiB cached, 4 MiB fits and 5 MiB does not. Partial
        // files count too.
        return current <= MAX_CACHE_BYTES - additionalBytes
    }

    fun diagnosticStorage(): DiagnosticPhotoStorage {
        val files = cache.listFiles()?.filter(File::isFile).orEmpty()
        return DiagnosticPhotoStorage(
            relayFiles = files.size,
            relayBytes = files.sumOf(File::length),
            relayLimitBytes = MAX_CACHE_BYTES,
        )
    }

    fun discard(path: String?) {
        // Only paths that resolve under root are deleted; null, outside or unresolvable paths are
        // ignored.
        val target = path?.let(::File)?.takeIf { it.isWithin(root) }
        target?.delete()
    }

    fun cleanupOrphans(referencedPaths: Set<String>) {
        val referenced = referencedPaths.mapNotNull { runCatching { File(it).canonicalPath }.getOrNull() }.toSet()
        cache.listFiles()?.forEach { file ->
            val canonical = runCatching { file.canonicalPath }.getOrNull()
            // Unreferenced files, partials included, survive until five minutes after their last
            // change.
            if (file.isFile && canonical !in referenced &&
                System.currentTimeMillis() - file.lastModified() >= ORPHAN_GRACE_MILLIS
            ) {
                file.delete()
            }
        }
    }

    private fun safeStem(key: MeshPacketKey): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${key.originId}:${key.envelopeId}".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun File.isWithin(directory: File): Boolean {
        return runCatching {
            val base = directory.canonicalFile.toPath()
            // Path.startsWith compares whole name parts, so a sibling such as mesh_photos2 does
            // not match.
            canonicalFile.toPath().startsWith(base)
        }.getOrDefault(false)
    }

    private companion object {
        const val COPY_BUFFER_BYTES = 64 * 1024
        const val MAX_FILE_BYTES = 8L * 1024 * 1024
        const val MAX_CACHE_BYTES = 64L * 1024 * 1024
        const val ORPHAN_GRACE_MILLIS = 5L * 60 * 1_000
    }
}
