package com.raldera.nearby.backend

/** High-level lifecycle state of the currently open Find Friend session. */
enum class FindPhase { Idle, Requesting, AwaitingApproval, Connecting, Ranging, Ended, Error }
