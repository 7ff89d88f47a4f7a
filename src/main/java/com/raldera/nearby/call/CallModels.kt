/*
 * Shared call constants; the time limits are in milliseconds.
 */
package com.raldera.nearby.call

const val CALL_CAPABILITY = "call-v1"
internal const val MAX_MEDIA_PAYLOAD_CHARS = 22_000
const val CALL_SIGNAL_LIFETIME_MILLIS = 40_000L
const val CALL_MAX_CLOCK_SKEW_MILLIS = 15_000L
