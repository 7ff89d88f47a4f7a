/*
 * Marks whether a diagnostic transfer is incoming or outgoing.
 */
package com.raldera.nearby.backend

enum class DiagnosticTransferDirection { Incoming, Outgoing }
