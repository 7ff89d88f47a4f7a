package com.raldera.nearby

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartSmokeTest {
    @get:Rule(order = 0) val keystore = object : ExternalResource() {
        override fun before() = AndroidKeyStoreStandIn.install()
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnPeople() {
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("People").fetchSemanticsNodes().isNotEmpty())
        ApplicationProvider.getApplicationContext<OffgridApplication>()
    }
}
