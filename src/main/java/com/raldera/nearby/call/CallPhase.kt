package com.raldera.nearby.call

/** Where a call stands; Ended stays visible for a moment before the session is cleared. */
enum class CallPhase { Dialing, Ringing, Connecting, Active, Held, Ended }
