/*
 * Tells apart the two routes a call can use, Nearby or Internet.
 */
package com.raldera.nearby.call

enum class CallRoute { Nearby, Internet }
