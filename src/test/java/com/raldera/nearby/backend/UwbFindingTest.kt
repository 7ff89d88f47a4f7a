package com.raldera.nearby.backend

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.raldera.nearby.MainActivity
import com.raldera.nearby.OffgridApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UwbFindingTest {
    @get:Rule(order = 0) val keystore = object : ExternalResource() {
        override fun before() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun aPhoneWithoutUwbSeesItUnavailable() {
        val app = ApplicationProvider.getApplicationContext<OffgridApplication>()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The setting row sits inside a scrollable container, so it is scrolled into place before
        // its text is checked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("UWB finding"))
        compose.onNodeWithText("Not supported on this phone").assertExists()

        // A refused start returns false and also leaves the session in the Error phase with a
        // readable message, which the next lines check.
        assertFalse(app.uwbCoordinator.startFinding("someone"))
        val session = app.uwbCoordinator.state.value.session
        assertEquals(FindPhase.Error, session.phase)
        assertEquals("UWB isn't supported.", session.message)
    }
}
