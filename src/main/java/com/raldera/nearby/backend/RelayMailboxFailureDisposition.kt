/*
 * Failure kinds; Permanent failures reach quarantine after fewer attempts than Transient ones.
 */
package com.raldera.nearby.backend

enum class RelayMailboxFailureDisposition {
    Transient,
    Permanent
}
