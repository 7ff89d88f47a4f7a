/*
 * Uses a plain Application so that only resources load, without starting OffgridApplication. The
 * test checks that R ids of both the app and the Nearby library resolve.
 */
package com.raldera.nearby

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun committedIdsResolveToTheAppResources() {
        assertEquals("Offgrid", context.getString(R.string.app_name))
        assertEquals("Tablet", context.getString(com.google.android.gms.nearby.R.string.nearby_device_type_tablet))
        // The raw loop must be non-empty with an even byte count, so it splits into whole two-byte
        // units.
        val pcm = context.resources.openRawResource(R.raw.range_test_loop).use { it.readBytes() }
        assertTrue(pcm.isNotEmpty() && pcm.size % 2 == 0)
    }
}
