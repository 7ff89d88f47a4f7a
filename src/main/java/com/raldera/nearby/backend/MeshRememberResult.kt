/*
 * Lists the four outcomes of remembering a mesh packet.
 */
package com.raldera.nearby.backend

enum class MeshRememberResult {
    New,
    BetterRoute,
    Duplicate,
    Conflict,
}
