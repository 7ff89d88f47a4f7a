/*
 * Adapts the repository's accepting-knocks setter into a Boolean callback, passing each toggle
 * value straight through.
 */
package com.raldera.nearby

import com.raldera.nearby.backend.OffgridRepository

internal class AcceptingKnocksAction(private val repository: OffgridRepository) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        repository.setAcceptingKnocks(enabled)
    }
}
