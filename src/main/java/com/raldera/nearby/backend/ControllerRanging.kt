/*
 * Controller-side twin of the controlee helper: prepares the session, then suspends while passing
 * each ranging result to onResult.
 */
package com.raldera.nearby.backend

import androidx.core.uwb.RangingParameters
import androidx.core.uwb.RangingResult
import androidx.core.uwb.UwbControllerSessionScope

internal suspend fun UwbControllerSessionScope.collectControllerRanging(
    parameters: RangingParameters,
    onResult: suspend (RangingResult) -> Unit,
) {
    prepareSession(parameters).collect(onResult)
}
