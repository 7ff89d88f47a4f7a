/*
 * Lists kinds of incoming notification, with None meaning no notification.
 */
package com.raldera.nearby.backend

enum class IncomingNotification { None, FriendRequest, FriendAccepted, Knock, Message }
