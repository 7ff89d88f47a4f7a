/*
 * Proximity controller whose update ignores every session, including null, and does nothing.
 */
package com.raldera.nearby.call

internal object NoOpCallProximityController : CallProximityController {
    override fun update(session: CallSession?) = Unit
}
