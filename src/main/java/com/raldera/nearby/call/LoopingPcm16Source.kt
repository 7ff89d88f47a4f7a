/*
 * Decodes little-endian PCM-16 bytes into samples once, then fills buffers by looping over them
 * from one synchronized position.
 */
package com.raldera.nearby.call

class LoopingPcm16Source(
  pcmLittleEndian: ByteArray,
) {
  private val samples = ShortArray(pcmLittleEndian.size / Short.SIZE_BYTES).also { result ->
    for (index in result.indices) {
      val offset = index * Short.SIZE_BYTES
      // The low byte is masked and the high byte keeps its sign, so bytes 0x00, 0xFF give -256.
      result[index] =
        (
          (pcmLittleEndian[offset].toInt() and 0xff) or
            (pcmLittleEndian[offset + 1].toInt() shl 8)
        ).toShort()
    }
  }
  private var position = 0

  init {
    require(pcmLittleEndian.isNotEmpty()) { "Range-test audio is empty" }
    require(pcmLittleEndian.size % Short.SIZE_BYTES == 0) {
      "Range-test audio must contain complete PCM-16 samples"
    }
  }

  @Synchronized
  fun read(target: ShortArray) {
    for (index in target.indices) {
      target[index] = samples[position]
      // Reading three samples into four slots gives s0, s1, s2, s0.
      position = (position + 1) % samples.size
    }
  }
}
