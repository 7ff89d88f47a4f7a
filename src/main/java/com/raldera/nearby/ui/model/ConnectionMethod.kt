/*
 * Enumerates connection methods; NearbyDirect is its single value.
 */
package com.raldera.nearby.ui.model

enum class ConnectionMethod {
    NearbyDirect,
}
