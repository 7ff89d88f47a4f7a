/*
 * Names the two relay permit scopes; their declaration order is signed into every permit.
 */
package com.raldera.nearby.backend

enum class RelayPermitScope {
    FRIEND,
    ENCOUNTER_SILENT,
}
