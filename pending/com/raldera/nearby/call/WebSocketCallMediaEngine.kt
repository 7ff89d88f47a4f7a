package com.raldera.nearby.call

/**
 * All in milliseconds; peer readiness gets 40 seconds, liveness only 12.
 */
const val INTERNET_CALL_AUTHORIZATION_RETRY_MILLIS = 1_000L

const val INTERNET_CALL_SOCKET_OPEN_TIMEOUT_MILLIS = 15_000L

const val INTERNET_CALL_PEER_LIVENESS_TIMEOUT_MILLIS = 12_000L

const val INTERNET_CALL_PEER_READY_TIMEOUT_MILLIS = 40_000L
