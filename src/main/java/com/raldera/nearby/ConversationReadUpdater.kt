/*
 * Marks the person's conversation read, then cancels their message notification; neither step runs
 * while the request blocks messaging.
 */
package com.raldera.nearby

import com.raldera.nearby.backend.OffgridRepository

internal suspend fun markReadUnlessBlocked(
    requestBlocksMessaging: Boolean,
    repository: OffgridRepository,
    personId: String,
    app: OffgridApplication,
) {
    if (!requestBlocksMessaging) {
        repository.markConversationRead(personId)
        app.notifier.cancelMessage(personId)
    }
}
