/*
 * Three recovery choices: ignore, retire the endpoint, or retire and refresh.
 */
package com.raldera.nearby.backend

internal enum class RecoveryAction {
    Ignore,
    RetireEndpoint,
    RetireAndRefresh,
}
