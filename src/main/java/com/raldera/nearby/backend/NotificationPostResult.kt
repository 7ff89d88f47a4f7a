/*
 * Outcome of one post attempt; only Posted means Android accepted it.
 */
package com.raldera.nearby.backend

enum class NotificationPostResult {
    Posted,
    PermissionMissing,
    AppNotificationsDisabled,
    ChannelDisabled,
    /**
     * Covers both a missing channel and an exception from the post itself.
     */
    Failed,
}
