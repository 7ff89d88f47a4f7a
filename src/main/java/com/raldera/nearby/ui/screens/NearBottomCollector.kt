/*
 * Collects Boolean emissions into wasNearBottomBeforeIme, so that state always holds the most
 * recent value emitted.
 */
package com.raldera.nearby.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class NearBottomCollector(
    private val wasNearBottomBeforeIme: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        wasNearBottomBeforeIme.value = value
    }
}
