package com.raldera.nearby.call

/** Receives every published call state, null once no call is held. */
interface CallProximityController {
    fun update(session: CallSession?)
}
