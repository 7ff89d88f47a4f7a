/*
 * Input stream that yields the encoded call header first, then the bytes of each frame taken from
 * the queue in order. Reads copy from the current array until it runs out, then take the next
 * frame. A null from take ends the stream.
 */
package com.raldera.nearby.call

import java.io.InputStream

internal class QueuedCallInputStream(
    header: CallStreamHeader,
    private val frames: DroppingFrameQueue,
) : InputStream() {
    private var current: ByteArray = header.encode()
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
        // Skips empty frames, and once ended the stream stays at -1.
        while (offset >= current.size) {
            val next = frames.take() ?: run {
                ended = true
                return -1
            }
            current = next
            offset = 0
        }
        val count = minOf(length, current.size - offset)
        current.copyInto(buffer, destinationOffset, offset, offset + count)
        offset += count
        return count
    }

    /**
     * Closes the queue as well, so later reads return -1.
     */
    override fun close() {
        frames.close()
        ended = true
    }
}
