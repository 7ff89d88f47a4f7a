/*
 * Checks whether a notification route is accepted and maps alias routes onto the route actually
 * opened.
 */
package com.raldera.nearby

private val StaticNotificationRoutes =
    setOf("people", "nearby", "messages", "friends", "requests", "settings")

/**
 * The peer id after the slash must be exactly 43 URL-safe characters.
 */
private val PeerNotificationRoute = Regex("(?:person|conversation)/[A-Za-z0-9_-]{43}")

fun isSupportedNotificationRoute(route: String): Boolean =
    route in StaticNotificationRoutes || PeerNotificationRoute.matches(route)

/**
 * For example, "requests" becomes "messages".
 */
fun canonicalNotificationRoute(route: String): String =
    when (route) {
        "nearby", "friends" -> "people"
        "requests" -> "messages"
        else -> route
    }
