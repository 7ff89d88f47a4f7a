/*
 * Wraps a knock request so that invoking it passes that request's personId to the supplied click
 * callback.
 */
package com.raldera.nearby.ui.screens

import com.raldera.nearby.ui.model.KnockRequest

internal class RequestClickAction(
    private val onRequestClick: (String) -> Unit,
    private val request: KnockRequest
) : () -> Unit {
    override fun invoke() {
        onRequestClick(request.personId)
    }
}
