/*
 * Direct call setup timeout: 15,000 ms, which is fifteen seconds.
 */
package com.raldera.nearby.call

internal const val DIRECT_CALL_SETUP_TIMEOUT_MILLIS = 15_000L
