/*
 * Adapts the repository's display-name update into a String callback, forwarding each name
 * unchanged.
 */
package com.raldera.nearby

import com.raldera.nearby.backend.OffgridRepository

internal class UpdateDisplayNameAction(private val repository: OffgridRepository) : (String) -> Unit {
    override fun invoke(name: String) {
        repository.updateDisplayName(name)
    }
}
