package com.raldera.nearby.backend

/**
 * Runs transport operations one at a time, holding this instance's monitor for the whole operation.
 */
class TransportOperationGate {
    /**
     * The monitor is reentrant, so an operation calling run again does not deadlock. Outside code
     * synchronizing on the gate also blocks operations.
     */
    fun <T> run(operation: () -> T): T {
        synchronized(this) {
            return operation()
        }
    }
}
