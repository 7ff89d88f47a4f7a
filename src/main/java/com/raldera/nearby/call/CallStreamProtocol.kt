/*
 * Reads exactly the requested number of bytes by looping over partial reads, throwing EOFException
 * if the stream ends first.
 */
package com.raldera.nearby.call

import java.io.EOFException
import java.io.InputStream

fun InputStream.readExactly(length: Int): ByteArray {
    require(length >= 0)
    val result = ByteArray(length)
    var offset = 0
    while (offset < length) {
        val read = read(result, offset, length - offset)
        if (read < 0) throw EOFException("Call stream ended early")
        // A zero-byte read makes no progress and the loop simply retries.
        if (read != 0) offset += read
    }
    return result
}
