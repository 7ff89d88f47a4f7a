package com.raldera.nearby.call

/** Runs each transaction while holding this object's lock. */
internal class CallLifecycleTransactions {
    /**
     * Calls are serialized on this instance's monitor, and inline allows non-local returns.
     */
    inline fun <T> run(transaction: () -> T): T = synchronized(this) { transaction() }
}
