/*
 * Signals a mailbox failure that the failure policy always classifies as transient.
 */
package com.raldera.nearby.backend

class RelayMailboxTransientException(message: String) : Exception(message)
