/*
 * Two-value enum naming the directions Incoming and Outgoing.
 */
package com.raldera.nearby.backend

enum class Direction { Incoming, Outgoing }
