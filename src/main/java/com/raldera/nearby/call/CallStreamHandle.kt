/*
 * A closeable call stream that also exposes its numeric payload id.
 */
package com.raldera.nearby.call

import java.io.Closeable

interface CallStreamHandle : Closeable {
    val payloadId: Long
}
