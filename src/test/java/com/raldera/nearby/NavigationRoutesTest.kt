/*
 * A plain JVM test of the notification route checks. Only routes to known screens with a
 * well-formed peer id pass, and aliases map to their screens.
 */
package com.raldera.nearby

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationRoutesTest {
    /**
     * 43 characters, the length peerId in UiTestSupport also gives.
     */
    private val peerId = "A".repeat(43)

    @Test
    fun notificationRoutesAreCheckedAndMappedToTheirScreens() {
        assertTrue(isSupportedNotificationRoute("requests"))
        assertTrue(isSupportedNotificationRoute(Routes.conversation(peerId)))
        // An extra path segment after the peer id makes the route invalid.
        assertFalse(isSupportedNotificationRoute(Routes.conversation(peerId) + "/x"))
        assertFalse(isSupportedNotificationRoute(Routes.person("short")))
        // The technical screen cannot be opened from a notification.
        assertFalse(isSupportedNotificationRoute(Routes.Technical))
        // The "nearby" and "requests" aliases map to People and Messages.
        assertEquals(Routes.People, canonicalNotificationRoute("nearby"))
        assertEquals(Routes.Messages, canonicalNotificationRoute("requests"))
        assertEquals(Routes.person(peerId), canonicalNotificationRoute(Routes.person(peerId)))
    }
}
