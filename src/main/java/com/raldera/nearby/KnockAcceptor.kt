/*
 * Accepts every incoming knock, then cancels the person's knock notification only if at least one
 * accept reported success.
 */
package com.raldera.nearby

import com.raldera.nearby.backend.Knock
import com.raldera.nearby.backend.OffgridRepository

internal suspend fun acceptIncomingKnocks(
    incomingPeerKnocks: List<Knock>,
    app: OffgridApplication,
    personId: String,
    repository: OffgridRepository,
) {
    var acceptedAny = false
    // The accept call comes before || so it still runs for every knock after one succeeds.
    incomingPeerKnocks.forEach { knock ->
        acceptedAny = repository.acceptKnockAndAwait(knock.id) || acceptedAny
    }
    if (acceptedAny) {
        app.notifier.cancelKnock(personId)
    }
}
