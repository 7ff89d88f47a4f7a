// Stand-in for Google Nearby Connections' Payload (play-services-nearby is not served here): BYTES,
// FILE and STREAM payloads as the app builds and reads them. ConnectionsClient.kt carries them.
package com.google.android.gms.nearby.connection

import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.concurrent.ThreadLocalRandom

class Payload internal constructor(
    val id: Long,
    val type: Int,
    private val bytes: ByteArray? = null,
    private val file: File? = null,
    private val stream: Stream? = null,
) {
    object Type {
        const val BYTES = 1
        const val FILE = 2
        const val STREAM = 3
    }

    /** A received file lives in the stand-in's own storage and is deleted when its payload closes. */
    class File internal constructor(internal val javaFile: java.io.File, val size: Long, internal val received: Boolean) {
        fun asUri(): Uri? = Uri.fromFile(javaFile)

        fun asParcelFileDescriptor(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(javaFile, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    class Stream internal constructor(private val input: InputStream) {
        fun asInputStream(): InputStream = input
    }

    fun asBytes(): ByteArray? = bytes

    fun asFile(): File? = file

    fun asStream(): Stream? = stream

    fun setSensitive(sensitive: Boolean) = Unit

    fun setFileName(fileName: String) = Unit

    fun close() {
        stream?.let { runCatching { it.asInputStream().close() } }
        file?.takeIf { it.received }?.javaFile?.delete()
    }

    companion object {
        internal fun newId(): Long = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE)

        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(newId(), Type.BYTES, bytes = bytes)

        @JvmStatic
        fun fromFile(javaFile: java.io.File): Payload {
            if (!javaFile.isFile) throw FileNotFoundException(javaFile.path)
            return Payload(newId(), Type.FILE, file = File(javaFile, javaFile.length(), received = false))
        }

        @JvmStatic
        fun fromStream(inputStream: InputStream) = Payload(newId(), Type.STREAM, stream = Stream(inputStream))
    }
}
