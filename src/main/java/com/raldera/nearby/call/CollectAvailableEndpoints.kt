/*
 * Collects the scope's available-endpoint lists into the call entry, each replacing the last.
 */
package com.raldera.nearby.call

import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.collectAvailableEndpoints(
    entry: CallTelecomController.TelecomCall,
) {
    availableEndpoints.collect(AvailableEndpointsCollector(entry))
}
