/*
 * Prepares a controlee ranging session and suspends, handing each ranging result to onResult until
 * the flow completes or throws.
 */
package com.raldera.nearby.backend

import androidx.core.uwb.RangingParameters
import androidx.core.uwb.RangingResult
import androidx.core.uwb.UwbControleeSessionScope

internal suspend fun UwbControleeSessionScope.collectControleeRanging(
    parameters: RangingParameters,
    onResult: suspend (RangingResult) -> Unit,
) {
    prepareSession(parameters).collect(onResult)
}
