/*
 * Marks whether the local device received or placed the call.
 */
package com.raldera.nearby.call

enum class CallDirection {
    Incoming,
    Outgoing,
}
