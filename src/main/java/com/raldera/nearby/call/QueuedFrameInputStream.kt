/*
 * Input stream over queued frames with no header, joining them into one byte sequence.
 */
package com.raldera.nearby.call

import java.io.InputStream

internal class QueuedFrameInputStream(
    private val frames: DroppingFrameQueue,
) : InputStream() {
    private var current = ByteArray(0)
    private var offset = 0
    private var ended = false

    @Synchronized
    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xff
    }

    @Synchronized
    override fun read(buffer: ByteArray, destinationOffset: Int, length: Int): Int {
        require(destinationOffset >= 0 && length >= 0 && destinationOffset + length <= buffer.size)
        if (length == 0) return 0
        if (ended) return -1
        // Empty frames are skipped; a null from take ends the stream for good, so later reads
        // return -1 without using the queue.
        while (offset >= current.size) {
            val next = frames.take()
            if (next == null) {
                ended = true
                return -1
            }
            current = next
            offset = 0
        }
        // Example: with a 100-byte frame at offset 60, a 64-byte read copies 40 bytes, and the
        // next read takes a new frame.
        val count = minOf(length, current.size - offset)
        current.copyInto(buffer, destinationOffset, offset, offset + count)
        offset += count
        return count
    }

    /**
     * Closing the stream also closes the shared queue.
     */
    override fun close() {
        frames.close()
        ended = true
    }
}
