/*
 * Buffers frames in a fixed-size queue that drops the oldest frame when full, so offer doesn't
 * wait for space; take blocks until data arrives, and close replaces the contents with a sentinel
 * that take returns as null.
 */
package com.raldera.nearby.call

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class DroppingFrameQueue(
  capacity: Int,
) : Closeable {
  private val queue = ArrayBlockingQueue<ByteArray>(capacity)
  private val closed = AtomicBoolean(false)

  init {
    require(capacity >= 2)
  }

  /**
   * With capacity 2 holding A and B, offering C polls A and leaves B and C.
   */
  fun offer(frame: ByteArray): Boolean {
    require(frame.isNotEmpty())
    if (closed.get()) return false
    // Drop the oldest frames until the new one fits.
    while (!queue.offer(frame)) queue.poll()
    return true
  }

  internal fun take(): ByteArray? =
    queue.take().takeUnless { it === END_OF_STREAM }

  val size: Int get() = queue.size

  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    queue.clear()
    queue.offer(END_OF_STREAM)
  }

  private companion object {
    val END_OF_STREAM: ByteArray = ByteArray(0)
  }
}
